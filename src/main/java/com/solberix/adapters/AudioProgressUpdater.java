/*
 * Updates a chatroom audio message's seek bar and elapsed-time label while a MediaPlayer plays,
 * re-posting itself on the adapter's handler every 250 ms. When playback stops or reaches
 * durationMs, it removes the runnable stored in the adapter and clears that field, which ends the
 * loop.
 */
package com.solberix.adapters;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.utils.CommonUtils;

class AudioProgressUpdater implements Runnable {
  final ChatroomMessageAdapter adapter;
  final MediaPlayer player;
  final SeekBar progressBar;
  final int durationMs;
  final TextView timeView;

  AudioProgressUpdater(
    ChatroomMessageAdapter adapter, MediaPlayer player,
    SeekBar progressBar, int durationMs, TextView timeView
  ) {
    this.adapter = adapter;
    this.player = player;
    this.progressBar = progressBar;
    this.durationMs = durationMs;
    this.timeView = timeView;
  }

  @Override
  public void run() {
    int currentPosition = player.getCurrentPosition();
    progressBar.setProgress(currentPosition);
    // With durationMs 5000, a position of 4990 on a playing player schedules one more tick, while
    // a position of 5000 or a paused player stops the loop.
    if (player.isPlaying() && currentPosition < durationMs) {
      timeView.setText(CommonUtils.convertTimeStampToDurationTime(player.getCurrentPosition()));
      adapter.handler.postDelayed(this, 250);
    } else {
      adapter.handler.removeCallbacks(adapter.audioProgressRunnable);
      adapter.audioProgressRunnable = null;
    }
  }
}
