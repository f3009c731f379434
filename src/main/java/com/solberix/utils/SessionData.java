package com.solberix.utils;

/**
 * What the app keeps in memory about the logged-in user's session.
 */
public class SessionData {
    private static SessionData instance;

    private String baseData;

    public static synchronized SessionData getInstance() {
        if (instance == null) {
            instance = new SessionData();
        }
        return instance;
    }

    public void setBaseData(String baseData) {
        this.baseData = baseData;
    }
}
