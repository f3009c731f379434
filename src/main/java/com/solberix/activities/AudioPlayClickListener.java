/*
 * Toggles playback of one audio message in a chat. The activity's isAudioPlaying flag, which the
 * completion listener also clears, picks the branch. When the flag is set, a click stops playback
 * and rewinds the bar. When it is clear, a click reloads the activity's audioFilePath into the
 * player, starts it and schedules AudioProgressRunnable on the activity handler to drive the seek
 * bar and time label.
 */
package com.solberix.activities;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.christlobby.chat.R;

class AudioPlayClickListener implements View.OnClickListener {

	final SingleChatActivity activity;
	final ImageView playButton;
	final MediaPlayer player;
	final SeekBar seekBar;
	/**
	 * Length that AudioProgressRunnable compares the player position against, in the same unit as
	 * getCurrentPosition (milliseconds).
	 */
	final int duration;
	final TextView timeView;

	AudioPlayClickListener(SingleChatActivity activity, ImageView playButton, MediaPlayer player, SeekBar seekBar,
			int duration, TextView timeView) {
		this.activity = activity;
		this.playButton = playButton;
		this.player = player;
		this.seekBar = seekBar;
		this.duration = duration;
		this.timeView = timeView;
	}

	@Override
	public void onClick(View v) {
		if (activity.isAudioPlaying) {
			activity.isAudioPlaying = false;
			playButton.setBackgroundResource(R.drawable.play);
			// The flag is set before preparing, so it can be true while the player never started;
			// stop runs only when the player is actually playing.
			if (player.isPlaying()) {
				try {
					player.stop();
					seekBar.setProgress(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			activity.isAudioPlaying = true;
			playButton.getBackground().setColorFilter(
					new LightingColorFilter(0xFFFFFFFF, Color.parseColor("#000000")));
			playButton.setBackgroundResource(R.drawable.pause);
			try {
				// reset puts the player back into the idle state, so setDataSource is allowed even
				// after an earlier run or stop.
				player.reset();
				player.setDataSource(activity.audioFilePath);
				player.prepare();
				player.start();
				activity.audioProgressRunnable = new AudioProgressRunnable(this);
				activity.handler.postDelayed(activity.audioProgressRunnable, 100);
				player.setOnCompletionListener(new AudioCompletionListener(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
