/*
 * The two schemes a request may use, each with its default port.
 */
package com.brareno.core.internal.request;

public enum RequestScheme {
    HTTP(80), HTTPS(443);

    public final int port;

    RequestScheme(int port) {
        this.port = port;
    }
}
