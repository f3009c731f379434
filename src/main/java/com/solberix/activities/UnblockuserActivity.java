/*
 * Shows a list of blocked users and lets the user tick some of them for unblocking. onCreate
 * applies server-supplied labels and theme colours, falling back to resources when they are
 * missing. It then either restores the names, IDs and ticked entries from saved state, or shows
 * the progress wheel and requests the list through VolleyHelper with a UserListCallback. setupList
 * binds the three lists to an UnblockUserListAdapter and enables the unblock button only when the
 * list is non-empty. onSaveInstanceState writes the ticked list and the user lists back, so a
 * recreated activity can skip the network request.
 */
package com.solberix.activities;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.adapters.UnblockUserListAdapter;
import com.solberix.custom.CustomChatActivity;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.Css;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.jsonphp.MobileTheme;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

public class UnblockuserActivity extends CustomChatActivity {

    private ListView blockedUsersListView;

    /** Adapter for the list of users who has been blocked */
    UnblockUserListAdapter adapter;

    /** List of checked users in the block user list */
    private ArrayList<String> checkBoxStates;

    /** This key is used to store the state of checkboxes in instance state */
    private String checkBoxStateKey = "checkBoxState";

    /** This key is used to store the names of blocked Users */
    private String userNamesKey = "userNames";

    /** This key is used to store the Ids of blocked  users */
    private String userIdsKey = "userIds";

    /** Reference to Lang object inside jsonPhp object */
    Lang lang;

    private Button cancelButton;

    private Button unblockButton;

    /** ProgressWheel object to show loading screen */
    private ProgressWheel progressWheel;

    private Css css;

    private MobileTheme mobileTheme;

    TextView noBlockedUsersText;

    /** List of user names of users which have been blocked */
    ArrayList<String> userNames;
    /** list of user IDs of users which have been blocked */
    ArrayList<String> userIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String unblockuser = getResources().getString(R.string.unblock_user);

        this.lang = JsonPhp.getInstance().getLang();

        // Uses the server's block label when the Lang block section exists; otherwise the title
        // comes from string resources.
        setActionBarTitle(this.lang.getBlock() != null ? lang.getBlock().get3() : unblockuser);

        setContentView(R.layout.activity_unblockuser);

        mobileTheme = JsonPhp.getInstance().getMobileTheme();
        css = JsonPhp.getInstance().getCss();

        this.progressWheel = (ProgressWheel) this.findViewById(R.id.progressWheel);

        cancelButton = (Button) this.findViewById(R.id.buttonCancelUnblock);
        unblockButton = (Button) this.findViewById(R.id.buttonUnblockUser);

        // The button starts dimmed and disabled; only setupList enables it, once at least one
        // blocked user is loaded.
        unblockButton.setAlpha(0.5f);
        unblockButton.setEnabled(false);

        String unblockButtonText = this.lang.getMobile().get80() == null ? getResources().getString(R.string.unblock_button_text) : this.lang.getMobile().get80();
        String cancelButtonText = this.lang.getMobile().get32() == null ? getResources().getString(R.string.cancel_invite_users) : this.lang.getMobile().get32();

        cancelButton.setText(cancelButtonText);
        unblockButton.setText(unblockButtonText);

        // The action bar colour from the mobile theme takes priority over the CSS tab title
        // colour; if neither is set, the buttons and wheel keep their layout defaults. A
        // LightingColorFilter with a white multiplier keeps each background channel as it is and
        // adds the theme channel, capped at 255, so a channel of 0x40 with a theme channel of 0x30
        // becomes 0x70.
        if (mobileTheme != null && mobileTheme.getActionbarColor() != null) {
            int themeColor = Color.parseColor(mobileTheme.getActionbarColor());
            cancelButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, themeColor));
            unblockButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, themeColor));

            cancelButton.setTextColor(themeColor);
            unblockButton.setTextColor(themeColor);

            progressWheel.setBarColor(themeColor);

        } else if (css != null && css.getTabTitleBackground() != null) {
            int themeColor = Color.parseColor(css.getTabTitleBackground());
            cancelButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, themeColor));
            unblockButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, themeColor));

            cancelButton.setTextColor(themeColor);
            unblockButton.setTextColor(themeColor);

            progressWheel.setBarColor(themeColor);
        }

        blockedUsersListView = (ListView) findViewById(R.id.listViewBlockedUser);
        noBlockedUsersText = (TextView) findViewById(R.id.textViewNoBlockUser);

        // This empty selection is the default for a fresh start; when the activity is being
        // recreated, the saved list below replaces it.
        checkBoxStates = new ArrayList<String>();

        if (savedInstanceState != null) {
            checkBoxStates = savedInstanceState.getStringArrayList(checkBoxStateKey);
            userIds = savedInstanceState.getStringArrayList(userIdsKey);
            userNames = savedInstanceState.getStringArrayList(userNamesKey);
        }

        // Both lists are null on a fresh start or when nothing was saved, so the server is asked
        // for them; otherwise the restored lists are shown directly with no request.
        if (userNames == null && userIds == null) {
            showProgress();
            new VolleyHelper(getApplicationContext(), URLFactory.getBlockedUserURL(), new UserListCallback(this)).sendAjax();
        } else {
            setupList();
        }

        cancelButton.setOnClickListener(new CancelClickListener(this));

        // The error text is resolved once here and handed to the listener, with a fixed English
        // message used when the server string is missing.
        String unblockErrorMessage = this.lang.getMobile().get70() == null ? "Error while unblocking error" : this.lang.getMobile().get70();
        unblockButton.setOnClickListener(new UnblockClickListener(this, unblockErrorMessage));
    }

    /**
     * Package-private, so other classes in this package can call it once userNames and userIds are
     * filled; userNames must be non-null because its size is read. The adapter receives
     * checkBoxStates to track which entries are ticked.
     */
    final void setupList() {
        adapter = new UnblockUserListAdapter(getApplicationContext(), userNames, userIds, checkBoxStates);
        blockedUsersListView.setAdapter(adapter);
        blockedUsersListView.setOnItemClickListener(new UserItemClickListener(this));

        // An empty list shows the empty-state text, preferring the server string, and keeps
        // unblock disabled so no request can be made without users.
        if (userNames.size() == 0) {

            if (lang.getBlock() == null)
                noBlockedUsersText.setText(getResources().getString(R.string.no_blocked_users));
            else
                noBlockedUsersText.setText(lang.getBlock().get6());

            noBlockedUsersText.setVisibility(View.VISIBLE);
            unblockButton.setAlpha(0.5f);
            unblockButton.setEnabled(false);
            noBlockedUsersText.setVisibility(View.VISIBLE);
        } else {
            unblockButton.setAlpha(1.0f);
            unblockButton.setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until setupList has created the adapter, so a rotation during the first
        // request leaves the lists null and onCreate requests them again.
        if (adapter != null) {
            ArrayList<String> statesList = adapter.getCheckedUsersList();
            // Removes whatever the superclass placed in the bundle before this activity adds its
            // own keys.
            outState.clear();
            outState.putStringArrayList(checkBoxStateKey, statesList);
            if (statesList != null) {
                outState.putStringArrayList(userNamesKey, userNames);
            }
            if (userIds != null) {
                outState.putStringArrayList(userIdsKey, userIds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void finish() {
        // hideProgress runs after super.finish, so the wheel stops spinning as the activity
        // closes.
        super.finish();
        hideProgress();
    }

    private void showProgress() {
        progressWheel.spin();
        progressWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Resets progress to zero and hides the wheel with GONE, so it takes no layout space once
     * loading ends.
     */
    final void hideProgress() {
        progressWheel.stopSpinning();
        progressWheel.setProgress(0f);
        progressWheel.setVisibility(View.GONE);
    }
}
