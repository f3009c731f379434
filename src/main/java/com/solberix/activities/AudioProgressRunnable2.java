/*
 * Polls the owning player on the activity's handler. Each run moves the seek bar to the current
 * position and, while playing, updates the time label and reschedules itself every 500 ms.
 */
package com.solberix.activities;

import com.solberix.utils.CommonUtils;

class AudioProgressRunnable2 implements Runnable {
    final AudioPlayClickListener2 owner;

    AudioProgressRunnable2(AudioPlayClickListener2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        if (owner.player != null) {
            owner.seekBar.setProgress(owner.player.getCurrentPosition());

            // Polling ends once playback pauses, stops or reaches the stored duration; with a
            // duration of 30000, a position of 30000 ends the loop.
            if (owner.player.isPlaying() && owner.player.getCurrentPosition() < owner.duration) {

                owner.timeLabel.setText(CommonUtils.convertTimeStampToDurationTime
                        (owner.player.getCurrentPosition()));

                owner.activity.handler.postDelayed(this, 500);
            } else {
                owner.activity.handler.removeCallbacks(owner.activity.audioProgressRunnable);
            }
        }
    }
}
