/*
 * Profile screen that draws in two passes. onCreate shows the locally stored name and status
 * message at once, then loadProfile asks the server, and ViewProfileCallback hands the reply to
 * showProfile, which overwrites the fields and picks the block or unblock button. Blocking and
 * unblocking go through handleOptionClick, a confirmation window and onActionConfirmed. Their
 * reply makes the callback call loadProfile again, so the buttons match the server.
 */
package com.solberix.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.models.Buddy;
import com.solberix.utils.SuperActivity;

import org.json.JSONObject;

/**
 * A buddy's profile (the extra BUDDY_ID, a long): the name, status, status message, avatar and,
 * unless the buddy hides it, the last seen time, as the server has them. Its option blocks the
 * buddy (enable) or unblocks a blocked one (disable), each after a confirmation.
 */
public class ViewUserProfileActivity extends SuperActivity {

    long buddyId;
    TextView nameView, statusView, statusMessageView, lastSeenView;
    ImageView avatarView;
    View blockButton, unblockButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user_profile);
        // Without the extra, the id is 0 and the requests ask for that id.
        buddyId = getIntent().getLongExtra("BUDDY_ID", 0);
        nameView = (TextView) findViewById(R.id.textViewProfileName);
        statusView = (TextView) findViewById(R.id.textViewProfileStatus);
        statusMessageView = (TextView) findViewById(R.id.textViewProfileStatusMessage);
        lastSeenView = (TextView) findViewById(R.id.textViewProfileLastSeen);
        avatarView = (ImageView) findViewById(R.id.imageViewProfileAvatar);
        blockButton = findViewById(R.id.buttonProfileBlock);
        unblockButton = findViewById(R.id.buttonProfileUnblock);
        blockButton.setOnClickListener(new ViewProfileEnableClickListener(this));
        unblockButton.setOnClickListener(new ViewProfileDisableClickListener(this));
        Buddy buddy = Buddy.getBuddyDetails(buddyId);
        // A buddy not stored locally gives null; the fields then stay empty until the server
        // replies.
        if (buddy != null) {
            setActionBarTitle(Html.fromHtml(buddy.name));
            nameView.setText(Html.fromHtml(buddy.name));
            statusMessageView.setText(Html.fromHtml(buddy.statusMessage));
        }
        loadProfile();
    }

    /** Asks the server for the buddy's profile as it stands now. */
    void loadProfile() {
        VolleyHelper helper = new VolleyHelper(this, URLFactory.getUserProfileURL(), new ViewProfileCallback(this, true));
        helper.addNameValuePair("id", buddyId);
        helper.sendAjax();
    }

    void showProfile(JSONObject profile) {
        // optString and optLong return defaults for missing keys instead of throwing, so a partial
        // profile still draws.
        setActionBarTitle(Html.fromHtml(profile.optString("n")));
        nameView.setText(Html.fromHtml(profile.optString("n")));
        statusView.setText(profile.optString("s"));
        statusMessageView.setText(Html.fromHtml(profile.optString("m")));
        if (profile.has("ls")) {
            lastSeenView.setText(getString(R.string.last_seen,
                    DateUtils.getRelativeTimeSpanString(profile.optLong("ls") * 1000)));
            lastSeenView.setVisibility(View.VISIBLE);
        } else {
            // With no "ls" key the line is hidden rather than left showing an old value.
            lastSeenView.setVisibility(View.GONE);
        }
        // Without an "a" key the avatar view keeps whatever it showed before.
        if (profile.has("a")) {
            LocalStorageFactory.getPicassoInstance().load(profile.optString("a")).placeholder(R.drawable.default_avatar).into(avatarView);
        }
        // A missing "blocked" value, or any value other than 1, counts as not blocked and shows
        // the block button.
        boolean blocked = profile.optInt("blocked") == 1;
        blockButton.setVisibility(blocked ? View.GONE : View.VISIBLE);
        unblockButton.setVisibility(blocked ? View.VISIBLE : View.GONE);
    }

    /** Block (true) or unblock (false) the buddy, once the user confirms it. */
    void handleOptionClick(boolean block) {
        // The window gets the title and message for the action, with the buddy's shown name in the
        // message, plus the id as text and the flag, the two values onActionConfirmed takes.
        new ViewProfileConfirmationWindow(this, this, getString(block ? R.string.profile_block : R.string.unblock_button_text),
                getString(block ? R.string.profile_block_confirm : R.string.profile_unblock_confirm, nameView.getText()),
                String.valueOf(buddyId), block);
    }

    /** Blocks (block true) or unblocks the user with that id on the server. */
    void onActionConfirmed(String userId, boolean block) {
        // The reply goes to a callback with profileReply false, which reloads the profile instead
        // of parsing this answer.
        VolleyHelper helper = new VolleyHelper(this, block ? URLFactory.getBlockUserURL() : URLFactory.getUnblockUserURL(),
                new ViewProfileCallback(this, false));
        helper.addNameValuePair("to", userId);
        helper.sendAjax();
    }
}
