/*
 * Texts an invitation to chosen contacts. onCreate prefills the message with the site's base URL.
 * It then loads the phone's contacts on a background thread, and InviteContactsCallback receives
 * them and stops the progress wheel. InviteSendClickListener reads the message box when clicked
 * and calls sendMessageToContacts. That method sends one SMS per entry in selectedContacts, so the
 * list must be filled before the send.
 */
package com.solberix.activities;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Toast;

import com.christlobby.chat.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.solberix.adapters.InviteViaSmsAdapter;
import com.solberix.custom.ContactsCompletionView;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.ContactsCallback;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.jsonphp.NewMobile;
import com.solberix.pojos.ContactPojo;
import com.solberix.utils.SuperActivity;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.List;

/**
 * Invites the phone's contacts that the user picks by SMS, with a text the user may change.
 */
public class InviteViaSmsActivity extends SuperActivity implements TokenCompleteTextView.TokenListener<ContactPojo> {

    InviteViaSmsAdapter adapter;
    ContactsCompletionView contactsView;
    /**
     * Read by sendMessageToContacts, which iterates it directly, so it must not be null when the
     * send runs.
     */
    List<ContactPojo> selectedContacts;
    /** The site's texts, null when its config has none. */
    Lang.Section mobileLanguage;
    /**
     * Null when the site's config has no NewMobile section.
     */
    NewMobile.Invite inviteLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_via_sms);
        Lang lang = JsonPhp.getInstance().getLang();
        mobileLanguage = lang == null ? null : lang.getMobile();
        NewMobile newMobile = JsonPhp.getInstance().getNewMobile();
        inviteLanguage = newMobile == null ? null : newMobile.getInvite();
        contactsView = (ContactsCompletionView) findViewById(R.id.contactsView);
        EditText inputText = (EditText) findViewById(R.id.editTextInviteMessage);
        // The default text includes the site's BASE_URL. The user may edit it before sending.
        inputText.setText(getString(R.string.invite_sms_text, PreferenceHelper.get("BASE_URL")));
        // The listener is given the EditText itself, so it sends the text as it reads at click
        // time, edits included.
        findViewById(R.id.buttonInviteSms).setOnClickListener(new InviteSendClickListener(this, inputText));
        findViewById(R.id.buttonInviteSmsClose).setOnClickListener(new InviteViaSmsCloseListener(this));
        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.progressWheelContacts);
        // Spins until the contacts arrive, when InviteContactsCallback receives the wheel.
        progressWheel.spin();
        loadContacts(new InviteContactsCallback(this, progressWheel));
    }

    /** Reads the phone's contacts that have a number, by name, away from the screen's thread. */
    void loadContacts(ContactsCallback callback) {
        // A new thread on every call, so the contact query does not block the screen's thread.
        new ContactsLoadThread(this, callback).start();
    }

    /** Texts the message to each chosen contact, then closes. */
    void sendMessageToContacts(String message) {
        for (ContactPojo contact : selectedContacts) {
            // Sent one by one with no sent or delivery intents, so this code learns nothing about
            // delivery.
            SmsManager.getDefault().sendTextMessage(contact.phone, null, message, null, null);
        }
        // The count is the number of contacts chosen, not the number of messages delivered.
        Toast.makeText(this, getString(R.string.invitations_sent, selectedContacts.size()), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Adding or removing a chip needs no action here.
     */
    @Override
    public void onTokenAdded(ContactPojo contact) {
    }

    @Override
    public void onTokenRemoved(ContactPojo contact) {
    }
}
