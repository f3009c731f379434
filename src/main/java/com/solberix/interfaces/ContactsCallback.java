/*
 * The outcome of reading the device's contacts: either the list of contacts or a text reason for
 * failing.
 */
package com.solberix.interfaces;

import com.solberix.pojos.ContactPojo;

import java.util.ArrayList;

/**
 * Receives the phone's contacts once they are read, or why they could not be.
 */
public interface ContactsCallback {

    void successCallback(ArrayList<ContactPojo> contacts);

    void failCallback(String reason);
}
