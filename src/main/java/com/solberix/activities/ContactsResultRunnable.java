package com.solberix.activities;

import com.solberix.interfaces.ContactsCallback;
import com.solberix.pojos.ContactPojo;

import java.util.ArrayList;

/**
 * Hands the read contacts, or the error that kept them from being read, to the callback.
 */
class ContactsResultRunnable implements Runnable {

    private final ContactsCallback callback;
    private final ArrayList<ContactPojo> contacts;
    private final Exception error;

    ContactsResultRunnable(ContactsCallback callback, ArrayList<ContactPojo> contacts, Exception error) {
        this.callback = callback;
        this.contacts = contacts;
        this.error = error;
    }

    @Override
    public void run() {
        if (error != null) {
            callback.failCallback(String.valueOf(error));
        } else {
            callback.successCallback(contacts);
        }
    }
}
