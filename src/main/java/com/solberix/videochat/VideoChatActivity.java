/*
 * Joins the room named ROOM_NAME through CallMedia and shows its renderer, the room and a state
 * line. It leaves the room in onDestroy, so finishing by the end button or by the system both end
 * the session. Only the broadcaster sees the invite button, which opens InviteAVBroadcastUsers for
 * the same room.
 */
package com.solberix.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.activities.InviteAVBroadcastUsers;
import com.solberix.utils.SuperActivity;

import callmedia.CallMedia;

/**
 * A call, conference, broadcast or screen share in the room ROOM_NAME. VIDEO and AUDIO say what
 * this side sends; with avbroadcast only the broadcaster (iam_broadcaster) sends, and may invite
 * users to watch; screenshare_mode shares the screen in place of the camera.
 */
public class VideoChatActivity extends SuperActivity implements View.OnClickListener {

    String roomName;
    boolean broadcast;
    boolean broadcaster;
    CallMedia media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        Intent intent = getIntent();
        roomName = intent.getStringExtra("ROOM_NAME");
        broadcast = intent.getBooleanExtra("avbroadcast", false);
        broadcaster = intent.getBooleanExtra("iam_broadcaster", false);
        boolean screenShare = intent.getBooleanExtra("screenshare_mode", false);
        // When the extras are absent, video and audio default to true, except for a viewer of a
        // broadcast, where both default to false. Example: avbroadcast true with iam_broadcaster
        // false gives a viewer that sends nothing.
        boolean video = intent.getBooleanExtra("VIDEO", !broadcast || broadcaster);
        // In screen share mode the video flag passed to CallMedia is false, even when VIDEO asks
        // for it.
        media = new CallMedia(this, video && !screenShare, intent.getBooleanExtra("AUDIO", !broadcast || broadcaster));
        media.join(roomName);
        ((ViewGroup) findViewById(R.id.layoutCallVideo)).addView(media.getRenderer());
        ((TextView) findViewById(R.id.textViewCallTitle)).setText(media.getRoom());
        int state;
        if (broadcast) {
            // For a broadcast the text depends on screen share and role. Otherwise it follows the
            // requested video flag, so a screen share outside a broadcast reads as a video call.
            state = screenShare ? (broadcaster ? R.string.call_sharing_screen : R.string.call_watching_screen)
                    : (broadcaster ? R.string.call_broadcasting : R.string.call_watching);
        } else {
            state = video ? R.string.call_video : R.string.call_audio;
        }
        ((TextView) findViewById(R.id.textViewCallState)).setText(state);
        findViewById(R.id.buttonInviteUsers).setVisibility(broadcaster ? View.VISIBLE : View.GONE);
        // The listener is set even while the button is hidden; onClick tells the buttons apart by
        // id, and any other view ends the call.
        findViewById(R.id.buttonInviteUsers).setOnClickListener(this);
        findViewById(R.id.buttonEndCall).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonInviteUsers) {
            startActivity(new Intent(this, InviteAVBroadcastUsers.class).putExtra("grp", roomName));
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        media.leave();
        super.onDestroy();
    }
}
