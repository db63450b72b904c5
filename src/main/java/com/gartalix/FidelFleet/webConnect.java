/*
 * Sends one form-encoded POST and returns the answer's body as text. The server session is carried
 * across calls through the shared static Util.WEB_SESSIONID: the id goes out as a JSESSIONID
 * cookie, and any JSESSIONID the answer sets overwrites it for the next caller. Every failure,
 * including a status other than 200, becomes an empty string, and the finally block always
 * disconnects.
 */
package com.gartalix.FidelFleet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts form data to the fleet server in the server session kept in Util.WEB_SESSIONID: the id is
 * sent as the JSESSIONID cookie, and a new id from the answer replaces it.
 */
public class webConnect {

    /**
     * Returns the answer's body, or "" on any failure. sessionId and charset may be null, meaning
     * Util.WEB_SESSIONID and UTF-8.
     */
    public String doPost(String url, String postData, String sessionId, String charset) {
        String session = sessionId != null ? sessionId : Util.WEB_SESSIONID;
        String encoding = charset != null ? charset : "UTF-8";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // HTTPS connections get the socket factory of MyTrustManager's SSL context instead of
            // the platform default; plain HTTP skips this step.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(MyTrustManager.getSSLContext().getSocketFactory());
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
            // An empty or null id sends no Cookie header, so a post made right after
            // Util.WEB_SESSIONID is set to "" starts without a session.
            if (session != null && !session.equals("")) {
                conn.setRequestProperty("Cookie", "JSESSIONID=" + session);
            }
            OutputStream out = conn.getOutputStream();
            out.write(postData.getBytes(encoding));
            out.close();

            // The status is checked before any headers are read, so an answer other than 200
            // returns "" and leaves Util.WEB_SESSIONID unchanged.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, hence the null check;
                // header names are compared without regard to case.
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String cookie : header.getValue()) {
                    if (cookie.startsWith("JSESSIONID=")) {
                        // Keeps only the value before the first attribute, so "JSESSIONID=abc;
                        // Path=/" stores "abc". If several such cookies arrive, the last one wins.
                        Util.WEB_SESSIONID = cookie.substring("JSESSIONID=".length()).split(";")[0];
                    }
                }
            }
            InputStream in = conn.getInputStream();
            // The whole body is buffered before decoding with the request's charset, so a
            // multi-byte character split across two reads still decodes whole.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString(encoding);
        } catch (Exception e) {
            Log.e("TAG", "webConnect:" + e.toString());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
