package com.solberix.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host name only where the platform's own verifier does, so that the certificate must
 * name the host.
 */
class PlatformHostnameVerifier implements HostnameVerifier {

    /** The platform's verifier, taken before the app sets this one as the default. */
    private static final HostnameVerifier PLATFORM = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM.verify(hostname, session);
    }
}
