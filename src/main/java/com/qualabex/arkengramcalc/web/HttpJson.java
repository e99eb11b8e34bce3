package com.qualabex.arkengramcalc.web;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a GET request. A JSON answer is kept in memory; any other, such as an image, is saved to a
 * file in the cache folder.
 */
public class HttpJson {
    public static HttpResult run(Context context, URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                data.write(buffer, 0, n);
            final String type = connection.getContentType();
            if (type != null && type.startsWith("application/json"))
                return new HttpResult(data.toByteArray(), null);
            final File file = File.createTempFile("download", null, context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                data.writeTo(out);
            }
            return new HttpResult(null, file);
        } finally {
            connection.disconnect();
        }
    }
}
