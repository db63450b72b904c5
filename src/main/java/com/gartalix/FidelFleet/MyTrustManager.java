/*
 * Builds a new TLS SSLContext on each call for the login screen's HTTPS reader.
 */
package com.gartalix.FidelFleet;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

/**
 * 使用系統預設的證書驗證
 */
public class MyTrustManager {
    static SSLContext sslContext;
    public static SSLContext getSSLContext(){

        try {
            sslContext = SSLContext.getInstance("TLS");

            // Null key and trust managers make init fall back to the platform defaults; if
            // anything throws, the previous static value is returned, which is null before any
            // successful call.
            sslContext.init(null, null, new SecureRandom());

        } catch (Exception e) {
        }
        return sslContext;
    }
}
