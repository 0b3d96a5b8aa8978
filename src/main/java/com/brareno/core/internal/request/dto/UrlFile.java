package com.brareno.core.internal.request.dto;

import java.io.File;

/**
 * A downloaded file and the url it came from.
 */
public class UrlFile {
    public final File file;
    public final String url;

    public UrlFile(File file, String url) {
        this.file = file;
        this.url = url;
    }
}
