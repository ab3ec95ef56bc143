/*
 * Sends form-encoded POST requests to the school's server and returns the reply text. getServer
 * supplies the base URL, and POST appends the process name to it, encodes the ContentValues into a
 * body, writes it with a fixed length, and reads the reply only for 2xx codes. Every failure
 * collapses to an empty string, so callers treat a reply that will not parse as the failure
 * signal; Account, for example, passes it to JSONObject, where "" fails and the generic error is
 * shown.
 */
package com.zalmelix.psccforparents;

import android.content.ContentValues;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The school's parents API: form-encoded POSTs answered with JSON.
 */
public class API {

    /**
     * Milliseconds, used for both the connect and read timeouts here and in PdfViewer's download,
     * so each phase gives up after 15 s.
     */
    public static final int TIMEOUT = 15000;

    /**
     * The base URL: the "api.server" system property, else App.API_SERVER.
     */
    public static String getServer() {
        // Process names are appended with no separator, so the base must carry its own trailing
        // slash.
        return System.getProperty("api.server", App.API_SERVER);
    }

    /**
     * Posts the values (may be null) to getServer() + sProcess and returns the reply body, or ""
     * on any failure, a non-2xx reply included.
     */
    public static String POST(String sProcess, ContentValues cvValues) {
        HttpURLConnection objConnection = null;

        try {
            StringBuilder sbBody = new StringBuilder();
            if (cvValues != null) {
                // Pairs are joined as key=value&key=value, with both sides URL-encoded, in keySet
                // order; a null value is sent empty, e.g. {Username: "03001234567"} gives
                // "Username=03001234567".
                for (String sKey : cvValues.keySet()) {
                    Object objValue = cvValues.get(sKey);
                    if (sbBody.length() > 0) sbBody.append('&');
                    sbBody.append(URLEncoder.encode(sKey, "UTF-8"));
                    sbBody.append('=');
                    sbBody.append(URLEncoder.encode(objValue == null ? "" : String.valueOf(objValue), "UTF-8"));
                }
            }
            // The body is encoded once up front so its byte count is known for fixed-length
            // streaming; a null or empty map gives a zero-length body.
            byte[] bBody = sbBody.toString().getBytes("UTF-8");

            objConnection = (HttpURLConnection) new URL(getServer() + sProcess).openConnection();
            objConnection.setConnectTimeout(TIMEOUT);
            objConnection.setReadTimeout(TIMEOUT);
            objConnection.setRequestMethod("POST");
            objConnection.setDoOutput(true);
            objConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends Content-Length and streams without buffering the body;
            // writing any other number of bytes would throw.
            objConnection.setFixedLengthStreamingMode(bBody.length);

            OutputStream osRequest = objConnection.getOutputStream();
            try {
                osRequest.write(bBody);
            } finally {
                osRequest.close();
            }

            // getResponseCode completes the exchange and reads the status; 1xx, 3xx, 4xx and 5xx
            // codes all return "" here.
            int iCode = objConnection.getResponseCode();
            if (iCode < 200 || iCode > 299) return "";

            InputStream isReply = objConnection.getInputStream();
            try {
                return new String(Common.readAll(isReply), "UTF-8");
            } finally {
                isReply.close();
            }
        } catch (Exception e) {
            return "";
        } finally {
            // This runs on every path, early returns and caught exceptions included, and releases
            // the connection.
            if (objConnection != null) objConnection.disconnect();
        }
    }
}
