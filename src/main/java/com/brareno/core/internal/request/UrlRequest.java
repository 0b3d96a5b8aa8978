package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executable PPlus API request interface<br> Generate request url and then
 * process response
 */
public interface UrlRequest<Result, Response> {
    /**
     * Determine to use static url
     */
    public boolean isStaticRequest();

    /**
     * Raw url string
     */
    public String getRawUrl();

    /**
     * Generate request
     */
    public HttpUriRequest generateReq(Map<String, ? super Object> parameters, String host) throws Throwable;

    /**
     * Get HTTP response handler
     */
    public ResponseHandler<Response> getResponseHandler();

    /**
     * Is external request
     */
    public boolean isExternalRequest();

    /**
     * Handle HTTP response
     */
    public Result handleResponse(Response resp) throws Exception;

    public ApiAuthType getAuthType();

    public RequestScheme getScheme();
}
