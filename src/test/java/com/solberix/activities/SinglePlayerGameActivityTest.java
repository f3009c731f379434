/*
 * Tests the game entry on the main screen: the play button opens SinglePlayerGameActivity, whose
 * WebView first loads the site's games.php. Its WebViewClient keeps the action bar shown when
 * gameUrl is followed and hides it for a URL with a game query, giving full screen. With no active
 * network, the same button starts nothing and only shows a toast.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameActivityTest extends LoggedInTest {

    @Test
    public void buddyListOpensTheGamePageWhichPlaysInFullScreen() throws Exception {
        server.addUser("alice", "secret");
        login("alice", "secret");
        CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        main.findViewById(R.id.buttonPlayGame).performClick();
        SinglePlayerGameActivity game = next(SinglePlayerGameActivity.class);

        // webView and gameUrl are read straight from the activity's fields.
        assertEquals(server.siteURL() + "games.php", shadowOf(game.webView).getLastLoadedUrl());
        shadowOf(game.webView).getWebViewClient().shouldOverrideUrlLoading(game.webView, game.gameUrl);
        assertTrue(game.getSupportActionBar().isShowing());
        shadowOf(game.webView).getWebViewClient().shouldOverrideUrlLoading(game.webView, server.siteURL() + "games.php?game=0");
        assertFalse(game.getSupportActionBar().isShowing());

        // Without a connection the button only tells so.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail before any activity can be
        // started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.buttonPlayGame).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
