/*
 * Stand-in for the SDK's outside HTTP helper library, which can't be had here: a plain client on
 * HttpURLConnection with the members the adapter calls. "post" sends the form as the body, "get"
 * appends it to the URL; a failed request gives "".
 */
package com.fxlib.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class FJHttp {
    public static String request(String url, Map<String, String> params, String method) {
        return request(url, praseMap(params, "UTF-8"), method);
    }

    public static String request(String url, String params, String method) {
        HttpURLConnection conn = null;
        try {
            boolean post = "post".equalsIgnoreCase(method);
            if (!post && !params.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + params;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(params.getBytes("UTF-8"));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The form k=v&k2=v2, each part URL-encoded in charset; a null value goes as empty. */
    public static String praseMap(Map<String, String> params, String charset) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                form.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(value, charset));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return form.toString();
    }
}
