/*
 * A two-way outcome signal for steps whose result carries no data.
 */
package com.solberix.interfaces;

/**
 * Told whether a step with no reply body of its own, such as loading the site's config, worked.
 */
public interface CometchatCallbacks {

    void successCallback();

    void failCallback();
}
