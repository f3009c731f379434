/*
 * Resets the voice-message UI when playback reaches its end: it restores the play icon, cancels
 * pending progress ticks, stops the player, clears the activity's playing flag and rewinds the
 * seek bar.
 */
package com.solberix.activities;

import android.media.MediaPlayer;

import com.christlobby.chat.R;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {

	private final AudioPlayClickListener owner;

	AudioCompletionListener(AudioPlayClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		owner.playButton.setBackgroundResource(R.drawable.play);
		owner.activity.handler.removeCallbacks(owner.activity.audioProgressRunnable);
		player.stop();
		owner.activity.isAudioPlaying = false;
		owner.seekBar.setProgress(0);
	}
}
