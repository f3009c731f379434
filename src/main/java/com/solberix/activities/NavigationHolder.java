package com.solberix.activities;

/**
 * Keeps, on the way from a login to the main screen, the listener of the login's reply and so
 * the login screen that MainNavigationCallback leaves.
 */
class NavigationHolder {
    final LoginReplyListener listener;

    NavigationHolder(LoginReplyListener listener) {
        this.listener = listener;
    }
}
