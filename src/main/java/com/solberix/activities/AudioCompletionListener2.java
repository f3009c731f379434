/*
 * Returns the shared audio UI and player to idle when a clip plays to its end, undoing what the
 * play listener set up.
 */
package com.solberix.activities;

import android.media.MediaPlayer;

import com.christlobby.chat.R;

class AudioCompletionListener2 implements MediaPlayer.OnCompletionListener {
    final AudioPlayClickListener2 owner;

    AudioCompletionListener2(AudioPlayClickListener2 owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        owner.icon.setBackgroundResource(R.drawable.play);

        // Removing the progress runnable here stops it from rescheduling itself against a player
        // that is about to be stopped.
        owner.activity.handler.removeCallbacks(owner.activity.audioProgressRunnable);

        mp.stop();

        owner.activity.isAudioPlaying = false;
        owner.seekBar.setProgress(0);
    }
}
