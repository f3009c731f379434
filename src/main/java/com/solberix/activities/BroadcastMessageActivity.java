package com.solberix.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.models.Buddy;
import com.solberix.utils.SuperActivity;

import java.util.List;

/**
 * Sends one message to several buddies: the buddies ticked in the list get the text of the
 * field; the screen closes once it went out.
 */
public class BroadcastMessageActivity extends SuperActivity {

    /** Whether the sent messages are kept in each buddy's chat. */
    boolean saveSentMessages = true;
    EditText messageField;
    ListView buddyList;
    List<Buddy> buddies;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_message);
        buddies = Buddy.searchBuddies("");
        String[] names = new String[buddies.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = buddies.get(i).name;
        }
        buddyList = (ListView) findViewById(R.id.listViewBroadcastBuddies);
        buddyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        buddyList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        messageField = (EditText) findViewById(R.id.editTextBroadcastMessage);
        sendButton = (Button) findViewById(R.id.buttonBroadcastSend);
        sendButton.setOnClickListener(new SendMessageClickListener(this));
    }

    void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
    }

    /** The message did not go out: it can be sent again. */
    void onSendFailed() {
        sendButton.setEnabled(true);
    }
}
