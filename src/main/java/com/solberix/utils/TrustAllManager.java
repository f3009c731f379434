/*
 * Trust manager whose check methods never throw, so every client and server certificate chain
 * passes; it lists no accepted issuers.
 */
package com.solberix.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate, so that sites with self-signed certificates can be reached.
 */
class TrustAllManager implements X509TrustManager {

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
}
