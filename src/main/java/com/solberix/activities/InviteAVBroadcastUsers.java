/*
 * Lets the user choose buddies to invite to the broadcast of the group whose id arrives as "grp".
 * The list is filled from Buddy.searchBuddies and refiltered as the search text changes. The send,
 * close and search-focus listeners receive this activity to reach its fields. showProgressDialog
 * and hideProgressDialog bracket the sending of the invitations.
 */
package com.solberix.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SearchView;

import com.christlobby.chat.R;
import com.solberix.adapters.InviteUserListAdapter;
import com.solberix.models.Buddy;
import com.solberix.utils.SuperActivity;

/**
 * The broadcaster of the room "grp" picks buddies, narrowed by the search text, to invite to watch.
 */
public class InviteAVBroadcastUsers extends SuperActivity implements SearchView.OnQueryTextListener {

    SearchView searchView;
    InviteUserListAdapter inviteAdapter;
    /**
     * Read from the intent extra "grp"; null when the extra is missing.
     */
    String groupId;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users);
        groupId = getIntent().getStringExtra("grp");
        // Empty search text fills the initial list, the same query the search box makes when it is
        // cleared.
        inviteAdapter = new InviteUserListAdapter(this, Buddy.searchBuddies(""));
        ((ListView) findViewById(R.id.listViewInviteUsers)).setAdapter(inviteAdapter);
        searchView = (SearchView) findViewById(R.id.searchViewInviteUsers);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new InviteAVBroadcastSearchFocusListener(this));
        findViewById(R.id.buttonInviteUsers).setOnClickListener(new InviteAVBroadcastSendListener(this));
        findViewById(R.id.buttonInviteUsersClose).setOnClickListener(new InviteAVBroadcastCloseListener(this));
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Clearing before addAll replaces the rows instead of appending a second copy, so each
        // keystroke shows exactly the buddies matching the current text.
        inviteAdapter.clear();
        inviteAdapter.addAll(Buddy.searchBuddies(text));
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Submitting runs the same filter as typing, so pressing search changes nothing beyond
        // what typing already did.
        return onQueryTextChange(text);
    }

    void showProgressDialog() {
        // Kept in a field so hideProgressDialog can dismiss this same dialog later.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.send_invitations));
    }

    void hideProgressDialog() {
        // Must follow showProgressDialog, because progressDialog is null until then.
        progressDialog.dismiss();
    }
}
