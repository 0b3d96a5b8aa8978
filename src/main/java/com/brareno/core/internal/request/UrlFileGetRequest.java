/*
 * Downloads a URL with a plain GET into a temporary file and returns the file paired with that
 * URL. RequestProcessor sends it through its external client with no auth headers. generateReq
 * ignores both the parameter map and the url prefix. The shared Handler writes the body to disk
 * before handleResponse wraps it.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.UrlFile;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class UrlFileGetRequest implements UrlRequest<UrlFile, File> {
    private String url;
    /**
     * One handler serves all instances; it has no fields, so it keeps nothing between calls.
     */
    private static Handler handler = new Handler();

    public UrlFileGetRequest(String url) {
        super();
        this.url = url;
    }

    @Override
    public String getRawUrl() {
        return url;
    }

    @Override
    public HttpUriRequest generateReq(Map<String, ? super Object> params, String host) {
        return new HttpGet(url);
    }

    @Override
    public ResponseHandler<File> getResponseHandler() {
        return handler;
    }

    @Override
    public boolean isExternalRequest() {
        return true;
    }

    /**
     * Wraps the downloaded file together with its url
     */
    @Override
    public UrlFile handleResponse(File file) throws Exception {
        return new UrlFile(file, url);
    }

    @Override
    public boolean isStaticRequest() {
        // RequestProcessor reads this only on its internal path, so for this always-external
        // request it has no effect on the host.
        return false;
    }

    static class Handler implements ResponseHandler<File> {

        /**
         * Copy response to local file
         */
        @Override
        public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // Any status other than 200 fails with that status line before a temp file is created.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RequestFailException(response.getStatusLine());
            }

            HttpEntity entity = response.getEntity();
            // The file is created in the cache temp directory, and after a successful copy it is
            // marked for deletion when the JVM exits.
            File file = File.createTempFile("pp_url_tmp", "tmp", Cache.getTmpDir());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                entity.writeTo(fos);
            } catch (Exception e) {
                // a failed copy (or no entity) fails the download
                file.delete();
                throw e;
            } finally {
                Util.closeQuietly(fos);
            }
            file.deleteOnExit();
            return file;
        }
    }

    @Override
    public ApiAuthType getAuthType() {
        return ApiAuthType.NO_AUTH;
    }

    @Override
    public RequestScheme getScheme() {
        return RequestScheme.HTTP;
    }

}
