/*
 * Host name check that always passes; CommonUtils.allowHttpsConnection installs it as the process
 * default.
 */
package com.solberix.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name, whatever the certificate names.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
