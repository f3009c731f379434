package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solberix.LoggedInTest;
import com.solberix.helpers.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest extends LoggedInTest {

    private String as(String name, String page, String form) throws Exception {
        return post(page, "basedata=" + new JSONObject(post("login.php", "username=" + name + "&password=pw")).getString("basedata") + "&" + form);
    }

    private void aliceAndBob() throws Exception {
        server.addUser("alice", "pw");
        server.addUser("bob", "pw");
        server.addBuddies("alice", "bob");
        login("alice", "pw");
    }

    @Test
    public void whiteboardOfTheRoomTheServerNamedOpensForBothSides() throws Exception {
        aliceAndBob();
        assertEquals("{\"room\":\"whiteboard-1\"}", as("alice", "whiteboard.php", "action=request&to=2"));
        assertTrue(as("bob", "receive.php", "").contains("<a href=\\\"whiteboard:whiteboard-1\\\">Accept"));
        assertEquals("1", as("bob", "whiteboard.php", "action=accept&to=1"));
        assertTrue(as("alice", "receive.php", "").contains("bob accepted your whiteboard invitation."));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteboardActivity.class).putExtra("ROOM_NAME", "whiteboard-1");
        WhiteboardActivity board = Robolectric.buildActivity(WhiteboardActivity.class, intent).setup().get();
        String url = server.siteURL() + "whiteboard.php?room=whiteboard-1";
        assertEquals(url, shadowOf(board.webView).getLastLoadedUrl());
        assertTrue(post("whiteboard.php", "room=whiteboard-1").contains("room whiteboard-1"));
        shadowOf(board.webView).getWebChromeClient().onProgressChanged(board.webView, 100);
        assertEquals(View.GONE, board.progressBar.getVisibility());
        shadowOf(board.webView).getWebChromeClient().onProgressChanged(board.webView, 30);
        assertEquals(View.VISIBLE, board.progressBar.getVisibility());
    }

    @Test
    public void writeBoardOpensWithItsIdForBothSides() throws Exception {
        aliceAndBob();
        assertEquals("1", as("alice", "writeboard.php", "action=request&to=2&id=a1b2"));
        assertTrue(as("bob", "receive.php", "").contains("<a href=\\\"writeboard:a1b2\\\">Open"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteBoardActivity.class).putExtra("randomId", "a1b2");
        WriteBoardActivity board = Robolectric.buildActivity(WriteBoardActivity.class, intent).setup().get();
        assertEquals(server.siteURL() + "writeboard.php?id=a1b2", shadowOf(board.webView).getLastLoadedUrl());
        assertTrue(post("writeboard.php", "id=a1b2").contains("board a1b2"));
    }
}
