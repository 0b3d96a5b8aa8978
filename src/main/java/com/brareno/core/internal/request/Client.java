/*
 * Each getClient call makes a new client whose pooling connection manager lets several requests
 * use it at once, with PPCore's request timeout for both connecting and reading.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.PPCore;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client shared by concurrent requests, with PPCore's request timeout.
 */
public class Client extends DefaultHttpClient {

    /**
     * Private, so instances come only from getClient with its timeouts set.
     */
    private Client(HttpParams params) {
        super(new PoolingClientConnectionManager(), params);
    }

    public static Client getClient() {
        BasicHttpParams params = new BasicHttpParams();
        // PPCore's value is read once at creation, so a later timeout change reaches only clients
        // made afterwards.
        HttpConnectionParams.setConnectionTimeout(params, PPCore.getRequestTimeout());
        HttpConnectionParams.setSoTimeout(params, PPCore.getRequestTimeout());
        return new Client(params);
    }
}
