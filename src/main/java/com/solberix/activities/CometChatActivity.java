package com.solberix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.christlobby.chat.R;
import com.solberix.adapters.ViewPagerAdapter;
import com.solberix.custom.SlidingTabLayout;
import com.solberix.fragments.AnnouncementFragment;
import com.solberix.fragments.ChatroomFragment;
import com.solberix.fragments.OneOnOneFragment;
import com.solberix.fragments.SettingsFragment;
import com.solberix.helpers.HeartbeatHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.jsonphp.Css;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileTheme;
import com.solberix.models.Buddy;
import com.solberix.models.Chatroom;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SessionData;
import com.solberix.utils.SuperActivity;

/**
 * The main screen, shown to a logged-in user: tabs with the buddy list, the chatrooms, the
 * announcements and the settings. The extra OPEN_SETTINGS "1" opens the settings tab.
 */
public class CometChatActivity extends SuperActivity {

    static final int CHATS_TAB = 0;
    static final int CHATROOMS_TAB = 1;
    static final int ANNOUNCEMENT_TAB = 2;
    static final int SETTINGS_TAB = 3;

    /** The colour of the tab indicator, from the site's theme. */
    String primaryColor;
    /** The activity that shows the no-internet notice. */
    Activity hostActivity;
    boolean isInForeground;
    ViewPager viewPager;
    SlidingTabLayout tabLayout;
    AnnouncementFragment announcementFragment;
    private ChatBroadcastReceiver receiver;
    private HeartbeatHelper heartbeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cometchat);
        hostActivity = this;
        MobileTheme mobileTheme = JsonPhp.getInstance().getMobileTheme();
        Css css = JsonPhp.getInstance().getCss();
        if (mobileTheme != null && mobileTheme.getActionbarColor() != null) {
            primaryColor = mobileTheme.getActionbarColor();
        } else if (css != null) {
            primaryColor = css.getTabTitleBackground();
        } else {
            primaryColor = "#002832";
        }

        announcementFragment = new AnnouncementFragment();
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new OneOnOneFragment(), getString(R.string.tab_chats), Buddy.getUnreadCount());
        adapter.addFragment(new ChatroomFragment(), getString(R.string.tab_chatrooms), Chatroom.getUnreadCount());
        adapter.addFragment(announcementFragment, getString(R.string.tab_announcement), getAnnouncementBadgeCount());
        adapter.addFragment(new SettingsFragment(), getString(R.string.tab_settings), 0);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter);
        tabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        tabLayout.setCustomTabColorizer(new TabIndicatorColorizer(this));
        tabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new PageSelectionListener(this, adapter));
        if ("1".equals(getIntent().getStringExtra("OPEN_SETTINGS"))) {
            viewPager.setCurrentItem(SETTINGS_TAB);
        }
        receiver = new ChatBroadcastReceiver(this);
        heartbeat = new HeartbeatHelper(new NoInternetHandler(this));
        heartbeat.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        CommonUtils.registerReceiver(this, receiver, "ONE_ON_ONE_HEARTBEAT_UPDATAION");
        if (SessionData.getInstance().isAnnouncementListBroadcastMissed()) {
            refreshAnnouncementBadge();
            SessionData.getInstance().setAnnouncementListBroadcastMissed(false);
        }
        onNewMessage();
        onNewChatroomMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        heartbeat.stop();
        super.onDestroy();
    }

    /** The chats tab's menu: messaging several buddies, inviting friends by SMS. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (viewPager.getCurrentItem() == CHATS_TAB) {
            getMenuInflater().inflate(R.menu.menu_chats, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_broadcast_message) {
            startActivity(new Intent(this, BroadcastMessageActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_invite_sms) {
            startActivity(new Intent(this, InviteViaSmsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** New announcements came: the list shows them and the badge counts them. */
    void refreshAnnouncementBadge() {
        announcementFragment.showAnnouncements();
        updateAnnouncementBadge();
    }

    void updateAnnouncementBadge() {
        tabLayout.setBadgeCount(ANNOUNCEMENT_TAB, getAnnouncementBadgeCount());
    }

    void onNewMessage() {
        tabLayout.setBadgeCount(CHATS_TAB, Buddy.getUnreadCount());
    }

    void onNewChatroomMessage() {
        tabLayout.setBadgeCount(CHATROOMS_TAB, Chatroom.getUnreadCount());
    }

    /** How many announcements came since the announcement tab was last opened. */
    public static int getAnnouncementBadgeCount() {
        String count = PreferenceHelper.get("ANN_BADGE_COUNT");
        return TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
    }
}
