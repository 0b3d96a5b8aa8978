/*
 * Describes a game-defined request to a path on the API host and hands back the reply body
 * unchanged. The method string picks the HTTP verb without regard to case, an optional JSON string
 * becomes the body of PUT or POST, and https picks the scheme. Every such request carries
 * TOKEN_APP_AUTH, and TEXT_HANDLER is also what ApiRequest uses to read its replies.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.dto.ApiAuthType;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * A request of the game's own to a path of the API host (PP.request); the answer comes back as text.
 */
public class CustomUrlRequest implements UrlRequest<String, String> {

    /** Answers the body as text; any status but 2xx is a RequestFailException. */
    static final ResponseHandler<String> TEXT_HANDLER = new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            // Example: 204 passes, while 302 or 404 throw; only 200 through 299 reach the body.
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new RequestFailException(response.getStatusLine());
            }
            // A reply without an entity reads as an empty string, not null; the body is decoded
            // with the reply's declared charset, or UTF-8 when it names none.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    };

    private final String url;
    private final String method;
    /**
     * Charset of the JSON body and its content type; it matters only when json is set.
     */
    private final String charset;
    private final boolean https;
    /**
     * JSON body text for PUT or POST; null sends those with no body, and GET or DELETE ignore it.
     */
    private final String json;

    public CustomUrlRequest(String url, String method, String charset, boolean https, String json) {
        this.url = url;
        this.method = method;
        this.charset = charset;
        this.https = https;
        this.json = json;
    }

    @Override
    public boolean isStaticRequest() {
        return false;
    }

    @Override
    public String getRawUrl() {
        return url;
    }

    @Override
    public HttpUriRequest generateReq(Map<String, ? super Object> parameters, String host) {
        String path = host + url;
        HttpEntityEnclosingRequestBase withBody;
        // Any method other than GET, DELETE or PUT, null included, becomes a POST.
        if ("GET".equalsIgnoreCase(method)) {
            return new HttpGet(path);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            return new HttpDelete(path);
        } else if ("PUT".equalsIgnoreCase(method)) {
            withBody = new HttpPut(path);
        } else {
            withBody = new HttpPost(path);
        }
        if (json != null) {
            // Example: charset UTF-8 gives the content type application/json; charset=UTF-8 and
            // the text encoded in UTF-8.
            withBody.setEntity(new StringEntity(json, ContentType.create("application/json", charset)));
        }
        return withBody;
    }

    @Override
    public ResponseHandler<String> getResponseHandler() {
        return TEXT_HANDLER;
    }

    @Override
    public boolean isExternalRequest() {
        return false;
    }

    @Override
    public String handleResponse(String resp) {
        // Returned as is, since TEXT_HANDLER has already thrown for any non-2xx status.
        return resp;
    }

    @Override
    public ApiAuthType getAuthType() {
        return ApiAuthType.TOKEN_APP_AUTH;
    }

    @Override
    public RequestScheme getScheme() {
        // https true picks HTTPS, whose default port is 443.
        return https ? RequestScheme.HTTPS : RequestScheme.HTTP;
    }
}
