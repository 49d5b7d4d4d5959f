/*
 * Sends one GET or form-encoded POST to a fixed URL with HttpURLConnection and reads the whole
 * reply as UTF-8 text. Both public send methods go through send, which folds every failure,
 * timeout and non-200 status into the same empty result, and always disconnects.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the conference server. Both send methods return the response body, or "" when
 * the request fails or the server answers with anything but 200; callers test for "".
 */
public class HTTPRequest {

    private String url;

    public HTTPRequest(String url) {
        this.url = url;
    }

    public String sendGetRequest() {
        return send("GET", null);
    }

    /**
     * The body is sent as form data, e.g. "auth=...&to=...".
     */
    public String sendPostRequest(String body) {
        return send("POST", body);
    }

    /**
     * Returns the query of the url, the part after "?", or "" when it has none. For example
     * "email?to=a&subject=b" gives "to=a&subject=b".
     */
    public static String getPOSTDataParams(String url) {
        // Example: "a?" gives an empty query, and a URL with two '?' keeps everything after the
        // first one.
        int index = url.indexOf('?');
        if (index < 0) return "";
        return url.substring(index + 1);
    }

    private String send(String method, String body) {
        HttpURLConnection connection = null;
        try {
            // openConnection only builds the connection object; nothing is sent until
            // getOutputStream or getResponseCode.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // 10000 ms each for connecting and for waiting on data, so a dead server fails within
            // seconds rather than hanging the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            if (body != null) {
                // Must be set before getOutputStream, which otherwise refuses to give a stream for
                // writing.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes("UTF-8"));
                output.close();
            }
            // Sends the request if not sent yet and waits for the status line.
            int code = connection.getResponseCode();
            Log.d("MoscowGarreZa", "HTTPRequest " + method + " response code = " + code);
            // Any other code counts as failure, so even 201 or 204 gives the empty result.
            if (code != HttpURLConnection.HTTP_OK) return "";

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads in 8192-byte blocks until read returns -1 at the end of the body.
            while ((count = input.read(buffer)) != -1) {
                response.write(buffer, 0, count);
            }
            input.close();
            return response.toString("UTF-8");
        } catch (Exception e) {
            Log.d("MoscowGarreZa", "HTTPRequest exception message = " + e.getMessage());
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
