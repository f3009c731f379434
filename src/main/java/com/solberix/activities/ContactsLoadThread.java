package com.solberix.activities;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.solberix.interfaces.ContactsCallback;
import com.solberix.pojos.ContactPojo;

import java.util.ArrayList;

/**
 * Reads the phone's contacts that have a number, by name, and hands them to the callback on the screen's thread.
 */
class ContactsLoadThread extends Thread {

    private final InviteViaSmsActivity activity;
    private final ContactsCallback callback;

    ContactsLoadThread(InviteViaSmsActivity activity, ContactsCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        ArrayList<ContactPojo> contacts = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                contacts.add(new ContactPojo(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            activity.runOnUiThread(new ContactsResultRunnable(callback, null, e));
            return;
        }
        activity.runOnUiThread(new ContactsResultRunnable(callback, contacts, null));
    }
}
