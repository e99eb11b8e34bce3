/*
 * Carries the outcome of HttpJson.run, which fills exactly one side: JSON bytes with no file, or a
 * cached file with no bytes; isFile tells callers which getter applies.
 */
package com.qualabex.arkengramcalc.web;

import com.qualabex.json.JsonObject;

import java.io.File;
import java.text.ParseException;

/**
 * The answer of HttpJson.run: either bytes in memory or a downloaded file.
 */
public class HttpResult {
    private final byte[] _data;
    private final File _file;

    HttpResult(byte[] data, File file) {
        _data = data;
        _file = file;
    }

    public boolean isFile() {
        return _file != null;
    }

    public File getFile() {
        return _file;
    }

    public byte[] getByteArray() {
        return _data;
    }

    /**
     * Parses the in-memory bytes as UTF-8 JSON, so it applies only when isFile is false.
     */
    public JsonObject getJsonObject() throws ParseException {
        return new JsonObject(_data);
    }
}
