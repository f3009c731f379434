/*
 * Resets a one-to-one audio message row when playback finishes. The adapter's now-playing state is
 * cleared, progress polling is cancelled, and the row's time label and seek bar return to their
 * idle values.
 */
package com.solberix.adapters;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.utils.CommonUtils;

class AudioCompletionListener2 implements MediaPlayer.OnCompletionListener {

    final OneToOneMessageAdapter adapter;
    final int pos;
    final ImageView playButton;
    final TextView timeView;
    final int duration;
    final SeekBar seekBar;

    AudioCompletionListener2(OneToOneMessageAdapter adapter, int pos, ImageView playButton, TextView timeView, int duration, SeekBar seekBar) {
        this.adapter = adapter;
        this.pos = pos;
        this.playButton = playButton;
        this.timeView = timeView;
        this.duration = duration;
        this.seekBar = seekBar;
    }

    @Override
    public void onCompletion(MediaPlayer m) {

        // Clearing currentlyPlayingAudio and currentlyPlayingId marks nothing as playing, so the next click starts
        // afresh.
        adapter.currentlyPlayingAudio = "";
        adapter.currentlyPlayingId = 0L;

        adapter.setBtnColor(pos, playButton, true);
        // Removing the pending progressRunnable and nulling the field stops the updater from
        // posting again and from moving the seek bar after the reset below.
        adapter.handler.removeCallbacks(adapter.progressRunnable);
        adapter.progressRunnable = null;

        m.stop();
        // The label shows the full duration given at construction, not the playback position.
        timeView.setText(CommonUtils.convertTimeStampToDurationTime(duration));
        seekBar.setProgress(0);

    }
}
