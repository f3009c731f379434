/*
 * Holds the platform's default X509 trust manager, built once per instance, and passes every trust
 * check and the issuer list straight to it, so its answers are the platform's.
 */
package com.solberix.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates that the platform trusts, so that a site with a self-signed certificate
 * is reached once the device trusts that certificate.
 */
class PlatformTrustManager implements X509TrustManager {

    private final X509TrustManager platform;

    PlatformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        // The factory's first manager is cast to X509; a GeneralSecurityException from getInstance
        // or init goes to the caller.
        platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        platform.checkClientTrusted(certs, authType);
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        platform.checkServerTrusted(certs, authType);
    }
}
