/*
 * Polls the MediaPlayer and mirrors its position onto a seek bar and time label. It reposts itself
 * through the adapter's handler until playback stops or the duration is reached.
 */
package com.solberix.adapters;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.utils.CommonUtils;

// Runnable which updates the progress in the SeekBar
class AudioProgressUpdater2 implements Runnable {

    final OneToOneMessageAdapter adapter;
    final MediaPlayer player;
    final SeekBar seekBar;
    final int duration;
    final TextView timeView;

    AudioProgressUpdater2(OneToOneMessageAdapter adapter, MediaPlayer player, SeekBar seekBar, int duration, TextView timeView) {
        this.adapter = adapter;
        this.player = player;
        this.seekBar = seekBar;
        this.duration = duration;
        this.timeView = timeView;
    }

    @Override
    public void run() {

        int currentPosition = player.getCurrentPosition();

        // The raw millisecond position is used as progress. For example, 30000 on a bar whose max
        // is 60000 puts the thumb halfway.
        seekBar.setProgress(currentPosition);

        // stop updating once the player has stopped or reached the duration
        if (!(player.isPlaying()) || currentPosition >= duration) {
            adapter.handler.removeCallbacks(adapter.progressRunnable);
            adapter.progressRunnable = null;
        } else {
            timeView.setText(CommonUtils.convertTimeStampToDurationTime(player.getCurrentPosition()));
            // Reposting every 250 ms gives four updates a second. The time label is refreshed only
            // on this branch.
            adapter.handler.postDelayed(this, 250L);
        }
    }
}
