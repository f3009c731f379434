/*
 * Declares only getId and getName; the SDK's GraphUser has more getters.
 */
package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's GraphUser (the sign-in service is not rebuilt here): the
 * signed-in Facebook user, with only the members the app calls.
 */
public interface GraphUser {

    String getId();

    String getName();
}
