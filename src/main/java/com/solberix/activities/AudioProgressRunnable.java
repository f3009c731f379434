/*
 * Periodic tick that copies the player position onto the seek bar. While playback continues below
 * the known duration, it also updates the time label and re-posts itself every 500 ms; otherwise
 * it removes the activity's pending progress runnable.
 */
package com.solberix.activities;

import com.solberix.utils.CommonUtils;

class AudioProgressRunnable implements Runnable {

	private final AudioPlayClickListener owner;

	AudioProgressRunnable(AudioPlayClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.player != null) {
			owner.seekBar.setProgress(owner.player.getCurrentPosition());
			if (owner.player.isPlaying() && owner.player.getCurrentPosition() < owner.duration) {
				owner.timeView.setText(CommonUtils.convertTimeStampToDurationTime(owner.player.getCurrentPosition()));
				owner.activity.handler.postDelayed(this, 500);
			} else {
				owner.activity.handler.removeCallbacks(owner.activity.audioProgressRunnable);
			}
		}
	}
}
