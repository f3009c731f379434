/*
 * Reads the call's extras and joins the CallMedia room, then shows its renderer, the buddy's name
 * and a calling state. It also hides the invite button of the shared video chat layout. Tapping
 * end call finishes the screen, and onDestroy then leaves the room, so finishing ends the call.
 */
package com.solberix.videochat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.models.Buddy;
import com.solberix.utils.SuperActivity;

import callmedia.CallMedia;

/**
 * Calls the buddy CALLER_ID in the room ROOM_NAME, by voice only with AUDIO_ONLY_CALL, until the
 * caller ends the call.
 */
public class OutgoingCallActivity extends SuperActivity implements View.OnClickListener {

    CallMedia media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        boolean audioOnly = getIntent().getBooleanExtra("AUDIO_ONLY_CALL", false);
        // CALLER_ID must be a number held in a string, since Long.valueOf throws on null or other
        // text. An unknown buddy leaves the title empty.
        Buddy buddy = Buddy.getBuddyDetails(Long.valueOf(getIntent().getStringExtra("CALLER_ID")));
        // The second argument is false for a voice call.
        media = new CallMedia(this, !audioOnly, true);
        media.join(getIntent().getStringExtra("ROOM_NAME"));
        ((ViewGroup) findViewById(R.id.layoutCallVideo)).addView(media.getRenderer());
        ((TextView) findViewById(R.id.textViewCallTitle)).setText(buddy == null ? "" : buddy.name);
        ((TextView) findViewById(R.id.textViewCallState)).setText(audioOnly ? R.string.call_calling_audio : R.string.call_calling_video);
        findViewById(R.id.buttonInviteUsers).setVisibility(View.GONE);
        findViewById(R.id.buttonEndCall).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        media.leave();
        super.onDestroy();
    }
}
