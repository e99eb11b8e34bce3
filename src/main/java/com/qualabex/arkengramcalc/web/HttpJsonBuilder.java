package com.qualabex.arkengramcalc.web;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the URL of a request for HttpJson.run.
 */
public class HttpJsonBuilder {
    private String _path;

    public HttpJsonBuilder path(String path) {
        _path = path;
        return this;
    }

    public URL build() throws MalformedURLException {
        return new URL(_path);
    }
}
