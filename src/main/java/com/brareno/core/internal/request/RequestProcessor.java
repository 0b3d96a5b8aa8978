/*
 * Builds and sends HTTP requests described by UrlRequest objects and turns their responses into
 * results. exec first copies and fills the parameter map in prepareParam, lets the request build
 * an HttpUriRequest, adds locale, auth, signature and device headers in setHeader, then sends it.
 * An external request goes through the timeout-configured external client; any other goes through
 * the API client to a host taken from the ApiHost entry fixed at construction. ApiHost constants
 * are shared instances with public mutable fields, so a setApiHost change is visible to every
 * processor using that constant.
 */
package com.brareno.core.internal.request;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.EncryptUtil;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Access API by using parameters.
 */
public class RequestProcessor {
    public final static String PARAM_IMEI = "pp-imei";
    public final static String PARAM_DEVICE_CD = "device_cd";
    public final static String PARAM_DEVICE_CD_VAL = "ANDROID";
    public final static String PARAM_ACCESS_TOKEN = "access_token";
    public final static String PARAM_APP_KEY = "app_key";
    public final static String PARAM_APP_ID = "app_id";
    public final static String PARAM_APP_SECRET = "app_secret";
    public final static String PARAM_PG_CODE = "pg_code";
    public final static String PARAM_LOCALE = "locale";

    public final static String PARAM_LOCAL_CD = "local_cd";

    /**
     * setHeader adds these three headers to every request; fp is a hash of the ts value with the
     * configured app secret.
     */
    public final static String PARAM_PACKET_TS = "ts";
    public final static String PARAM_PACKET_FP = "fp";
    public final static String PARAM_PACKET_VER = "ver";
    public final static String PARAM_PACKET_UD = "pp-ud";
    public final static String PARAM_SECURE_ID = "cp-ud";
    public final static String PARAM_USER_AGENT = "User-Agent";

    private static final String API_VERSION = "4";

    /**
     * The shorter constructors copy host into staticHost, and the two-argument one fixes the port
     * at 80.
     */
    public enum ApiHost {
        DEV("dev.api-host.example", "dev.api-host.example", "", 80),
        QA("qa.api-host.example", "qa.static.api-host.example", "", 80),
        REAL("api-host.example", "static.api-host.example", "", 80),
        TQ("tq.api-host.example", "tq.static.api-host.example", "", 80);

        public String host;
        public String staticHost;
        public String urlPrefix;
        public int port;

        ApiHost(String host, String urlPrefix) {
            this.host = host;
            this.staticHost = host;

            this.urlPrefix = urlPrefix;
            this.port = 80;
        }

        ApiHost(String host, String urlPrefix, int port) {
            this.host = host;
            this.staticHost = host;

            this.urlPrefix = urlPrefix;
            this.port = port;
        }

        ApiHost(String host, String staticHost, String urlPrefix, int port) {
            this.host = host;
            this.staticHost = staticHost;

            this.urlPrefix = urlPrefix;
            this.port = port;
        }

        /**
         * Maps each ApiServer value to the constant of the same name; any value not listed falls
         * back to REAL.
         */
        public static ApiHost getHostByApiServer(PPConfig.ApiServer server) {
            switch (server) {
            case DEV:
                return DEV;
            case QA:
                return QA;
            case REAL:
                return REAL;
            case TQ:
                return TQ;
            }
            return REAL;
        }

        /**
         * Takes effect only when DEV is given, and sets both host names to the one value. Because
         * enum constants are single shared instances, every RequestProcessor resolved to this
         * constant sees the change.
         */
        public void setApiHost(PPConfig.ApiServer apiServer, String host, String urlPrefix, int port) {
            if (apiServer == PPConfig.ApiServer.DEV) {
                this.host = host;
                this.staticHost = host;
                this.urlPrefix = urlPrefix;
                this.port = port;
            }
        }
    }

    /**
     * Chosen once in the constructor, but getHttpHost and getUrl read its fields on each call, so
     * later setApiHost calls on the same constant still change where requests go.
     */
    private final ApiHost hostInfo;
    private Client client;
    private Client externClient; // http client used for external connections

    /**
     * Creates instance
     */
    public RequestProcessor(PPConfig.ApiServer apiServer) {
        client = Client.getClient();
        externClient = Client.getClient();

        hostInfo = ApiHost.getHostByApiServer(apiServer);

        // Only the external client gets these settings: HTTP/1.1 and 5000 ms each for connecting,
        // for socket reads and for waiting on a pooled connection.
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        ConnManagerParams.setTimeout(params, 5000);
        externClient.setParams(params);
    }

    public RequestProcessor(String host, String urlPrefix, int port) {
        client = Client.getClient();
        externClient = Client.getClient();

        // The DEV constant holds the custom host, prefix and port, because setApiHost accepts
        // changes only for DEV.
        hostInfo = ApiHost.getHostByApiServer(PPConfig.ApiServer.DEV);

        hostInfo.setApiHost(PPConfig.ApiServer.DEV, host, urlPrefix, port);

        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        ConnManagerParams.setTimeout(params, 5000);
        externClient.setParams(params);
    }

    /**
     * Do external request
     */
    private <Result, Response> Response executeExternalRequest(UrlRequest<Result, Response> urlRequest, HttpUriRequest req)
            throws IOException, ClientProtocolException {
        PPLog.i("pplus_network", "processing external request:" + req.getURI().toString());
        // No target host is passed, so the host comes from the request URI itself; a fresh context
        // keeps each call's state separate.
        return externClient.execute(req, urlRequest.getResponseHandler(), new BasicHttpContext());
    }

    /**
     * Do request
     */
    private <Response, Result> Response executeInternalRequest(UrlRequest<Result, Response> urlRequest, HttpUriRequest req) throws Throwable {
        // The static flag picks staticHost over host, and the request URI supplies the path joined
        // to that host.
        boolean isStatic = urlRequest.isStaticRequest();

        HttpHost host = getHttpHost(isStatic, urlRequest.getScheme());
        PPLog.d("pplus_network", "processing api request:" + host.toURI() + req.getURI().toString());

        try {
            return client.execute(host, req, urlRequest.getResponseHandler(), new BasicHttpContext());

        } catch (Throwable e) {
            // Only failures to reach the host become a RequestFailException with status 408 and
            // the original message; every other error is rethrown unchanged.
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                PPLog.w("pplus_network", "network error.", e);
                throw new RequestFailException(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_REQUEST_TIMEOUT, e.getMessage()));
            }

            throw e;
        }
    }

    private HttpHost getHttpHost(boolean isStatic, RequestScheme scheme) {
        // HTTPS is used only for REAL and only when the request asks for it, on the port
        // RequestScheme.HTTPS carries. Every other case is HTTP on the ApiHost port, so a QA
        // request asking for HTTPS still goes to the QA host over HTTP on port 80.
        if (hostInfo == ApiHost.REAL && scheme == RequestScheme.HTTPS) {
            if (isStatic) {
                return new HttpHost(hostInfo.staticHost, RequestScheme.HTTPS.port, RequestScheme.HTTPS.name());
            } else {
                return new HttpHost(hostInfo.host, RequestScheme.HTTPS.port, RequestScheme.HTTPS.name());
            }

        } else {
            if (isStatic) {
                return new HttpHost(hostInfo.staticHost, hostInfo.port, RequestScheme.HTTP.name());
            } else {
                return new HttpHost(hostInfo.host, hostInfo.port, RequestScheme.HTTP.name());
            }
        }

    }

    /**
     * The address of a page on the API host
     */
    public String getUrl(String path) {
        // Always uses the non-static host over HTTP; for REAL, with its empty prefix, a path "/a"
        // gives the REAL host URI on port 80 followed by "/a".
        return getHttpHost(false, RequestScheme.HTTP).toURI() + hostInfo.urlPrefix + path;
    }

    /**
     * prepare internal request
     */
    private <Result, Response> Map<String, Object> prepareParam(UrlRequest<Result, Response> req, Map<String, Object> params) {
        // fill missing optional parameters

        if (params == null) {
            // Working on a copy leaves the caller's map untouched, which exec relies on when it
            // later reads User-Agent from the original map.
            params = Util.newMap();
        } else {
            params = Util.copyMap(params);
            params.remove(PARAM_USER_AGENT); // it goes out as a header
        }

        // External requests get no device or locale parameters; internal ones always get device_cd
        // ANDROID and local_cd, replacing any caller values.
        if (!req.isExternalRequest()) {
            params.put(PARAM_DEVICE_CD, PARAM_DEVICE_CD_VAL);
            params.put(PARAM_LOCAL_CD, Util.getLocaleCode().name());
        }

        PPLog.i("pplus_network", "prepareParam getAuthType:" + req.getAuthType());

        // For the two app-auth types, app_id comes from the config only when the caller did not
        // supply one.
        if (req.getAuthType() == ApiAuthType.APP_AUTH || req.getAuthType() == ApiAuthType.TOKEN_APP_AUTH) {
            if (!params.containsKey(PARAM_APP_ID)) params.put(PARAM_APP_ID, PPCore.getInstance().getConfig().appId);
        }

        return params;
    }

    // inject url request dependent information
    private <Result, Response> void setHeader(UrlRequest<Result, Response> req, HttpUriRequest request, String userAgent) {

        request.addHeader(PARAM_LOCALE, Locale.getDefault().toString());

        // TOKEN_AUTH sends only the access token, APP_AUTH sends every config entry except
        // app_key, and TOKEN_APP_AUTH sends both; other auth types add none of these.
        if (req.getAuthType() == ApiAuthType.TOKEN_AUTH) {
            request.addHeader(PARAM_ACCESS_TOKEN, PPCore.getInstance().getAccessToken());

        } else if (req.getAuthType() == ApiAuthType.APP_AUTH) {
            for (Map.Entry<String, String> entry : PPCore.getInstance().getConfig().toMap().entrySet()) {
                if (!entry.getKey().equals("app_key")) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }

        } else if (req.getAuthType() == ApiAuthType.TOKEN_APP_AUTH) {
            request.addHeader(PARAM_ACCESS_TOKEN, PPCore.getInstance().getAccessToken());

            for (Map.Entry<String, String> entry : PPCore.getInstance().getConfig().toMap().entrySet()) {
                if (!entry.getKey().equals("app_key")) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        // if Custom URL
        if (req instanceof CustomUrlRequest) {
            request.addHeader(PARAM_SECURE_ID, Util.getSaltSecureId(PPCore.getInstance().getCtx()));
        }

        request.addHeader(PARAM_PG_CODE, PPCore.getInstance().getConfig().optionalConfig.pg.name());

        // One timestamp feeds both fp and ts, so the hash and the sent time match.
        long ts = System.currentTimeMillis();
        request.addHeader(PARAM_PACKET_FP, EncryptUtil.generateTimestampHash(ts, PPCore.getInstance().getConfig().appSecret));
        request.addHeader(PARAM_PACKET_TS, Long.toString(ts));
        request.addHeader(PARAM_PACKET_VER, API_VERSION);

        // exec passes an empty string when no User-Agent was given, which leaves this header off.
        if (!userAgent.equals("")) {
            request.addHeader(PARAM_USER_AGENT, userAgent);
        }

        request.addHeader(PARAM_IMEI, PPCore.getInstance().getTelephonyDeviceId());
    }

    /**
     * Do request
     * 
     * @param req
     *            request information
     * @param params
     *            input parameters
     */
    public <Result, Response> Result exec(UrlRequest<Result, Response> req, Map<String, Object> params) throws Throwable {

        // prepare internal request
        HttpUriRequest httpReq = req.generateReq(prepareParam(req, params), hostInfo.urlPrefix);

        // The request is built from the filled copy, with the ApiHost url prefix as the host
        // argument; a null request stops the call before any header or network work.
        if (httpReq == null) {
            throw new PPException("failed to generate request");
        }

        // The User-Agent is read from the caller's original map because the prepared copy no
        // longer holds it; the value is cast to String.
        if (params != null && params.containsKey(PARAM_USER_AGENT)) {
            String userAgent = (String) params.get(PARAM_USER_AGENT);
            setHeader(req, httpReq, userAgent);
        } else {
            setHeader(req, httpReq, "");
        }

        // do request
        Response raw;
        // isExternalRequest picks both the client and whether the API host is used; the handler's
        // output is then converted by the request's own handleResponse.
        if (req.isExternalRequest()) {
            raw = executeExternalRequest(req, httpReq);
        } else {
            raw = executeInternalRequest(req, httpReq);
        }

        return req.handleResponse(raw);
    }

}
