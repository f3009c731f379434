/*
 * Shows each picked contact as a token with the contact's name, and turns typed text that matches
 * no contact into a contact of its own.
 */
package com.solberix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solberix.pojos.ContactPojo;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Picks contacts as tokens by name; a typed text that matches none stands for a number of its own.
 */
public class ContactsCompletionView extends TokenCompleteTextView<ContactPojo> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(ContactPojo contact) {
        // The token is a plain TextView holding the contact's name, with no styling of its own.
        TextView token = new TextView(getContext());
        token.setText(contact.name);
        return token;
    }

    @Override
    protected ContactPojo defaultObject(String text) {
        // The typed text is passed as both constructor arguments, so it serves as the name and as
        // the number.
        return new ContactPojo(text, text);
    }
}
