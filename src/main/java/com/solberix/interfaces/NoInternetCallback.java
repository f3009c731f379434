/*
 * A single-method listener, which HeartbeatHelper takes in its constructor.
 */
package com.solberix.interfaces;

/**
 * Told when a request could not go out for want of a connection.
 */
public interface NoInternetCallback {

    void noInternet();
}
