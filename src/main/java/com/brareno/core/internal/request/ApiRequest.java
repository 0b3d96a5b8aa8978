/*
 * Builds an API server call from a method, a path template, an auth type and a result type, then
 * turns the server's JSON reply into that type. generateReq joins host and filled path, then sends
 * each non-null entry left in parameters either in the query (GET) or as a URL-encoded form body
 * (any other method). The shared TEXT_HANDLER turns the HTTP reply into text, and handleResponse
 * either deserializes its data member or throws ApiFailException.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A call of the API server. Parameters fill the path's {placeholders}, then go in the query (GET) or the
 * form body (POST). The server answers {"result_code": "0", "data": ...} or an error code with result_msg.
 */
public class ApiRequest<T> implements UrlRequest<T, String> {
    private final String method;
    private final String path;
    private final ApiAuthType authType;
    private final Type resultType;

    public ApiRequest(String method, String path, ApiAuthType authType, Type resultType) {
        this.method = method;
        this.path = path;
        this.authType = authType;
        this.resultType = resultType;
    }

    @Override
    public boolean isStaticRequest() {
        return false;
    }

    @Override
    public String getRawUrl() {
        return path;
    }

    @Override
    public HttpUriRequest generateReq(Map<String, ? super Object> parameters, String host) throws Throwable {
        String url = host + Util.applyPathParam(path, parameters, true);
        List<NameValuePair> pairs = Util.newList();
        for (Map.Entry<String, ? super Object> entry : parameters.entrySet()) {
            // Null values are dropped rather than sent as the text null.
            if (entry.getValue() != null) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
            }
        }
        // The match is case-sensitive: only exactly GET goes in the query, and anything else, even
        // get, is sent as a POST.
        if ("GET".equals(method)) {
            // Example: pairs a=1 and b="x y" give url?a=1&b=x+y; with no pairs the url ends in a
            // bare ?.
            return new HttpGet(url + "?" + URLEncodedUtils.format(pairs, "UTF-8"));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        return post;
    }

    @Override
    public ResponseHandler<String> getResponseHandler() {
        return CustomUrlRequest.TEXT_HANDLER;
    }

    @Override
    public boolean isExternalRequest() {
        return false;
    }

    @Override
    public T handleResponse(String resp) throws Exception {
        PPLog.printRemovedSecureLog(resp);
        // A reply that is not a JSON object, or one without result_code, throws here with a plain
        // runtime exception rather than ApiFailException.
        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
        String code = json.get("result_code").getAsString();
        if (!"0".equals(code)) {
            String name = code;
            // Looks the code up in ErrorCode to name the exception: 3002 becomes
            // API_ERR_PAY_LIMIT_EXCEED, while an unknown code such as 9999 keeps 9999 as its name.
            for (ErrorCode errorCode : ErrorCode.values()) {
                if (errorCode.code.equals(code)) {
                    name = errorCode.name();
                }
            }
            JsonElement msg = json.get("result_msg");
            // A missing or JSON-null result_msg gives a null message.
            throw new ApiFailException(code, name, null, msg == null || msg.isJsonNull() ? null : msg.getAsString());
        }
        // Only the data member is deserialized, with the shared Gson, into resultType; a missing
        // data member gives null.
        return Util.getGson().fromJson(json.get("data"), resultType);
    }

    @Override
    public ApiAuthType getAuthType() {
        return authType;
    }

    @Override
    public RequestScheme getScheme() {
        // Always plain HTTP, unlike CustomUrlRequest, which can choose HTTPS.
        return RequestScheme.HTTP;
    }
}
