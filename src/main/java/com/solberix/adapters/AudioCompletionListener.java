/*
 * Resets a chatroom audio message row when its MediaPlayer finishes playing. It clears the
 * adapter's record of what is playing, restores the play button, stops the progress ticker, shows
 * the full duration again in the time label and moves the seek bar back to zero.
 */
package com.solberix.adapters;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.utils.CommonUtils;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
  final ChatroomMessageAdapter adapter;
  final int position;
  final ImageView playButton;
  final TextView timeView;
  final int duration;
  final SeekBar seekBar;

  AudioCompletionListener(
    ChatroomMessageAdapter adapter, int position, ImageView playButton,
    TextView timeView, int duration, SeekBar seekBar
  ) {
    this.adapter = adapter;
    this.position = position;
    this.playButton = playButton;
    this.timeView = timeView;
    this.duration = duration;
    this.seekBar = seekBar;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    adapter.playingUrl = "";
    adapter.playingId = 0l;
    adapter.setBtnColor(position, playButton, true);
    // The pending progress runnable is removed before the field is nulled, so no queued tick can
    // fire after playback has ended.
    adapter.handler.removeCallbacks(adapter.audioProgressRunnable);
    adapter.audioProgressRunnable = null;
    mp.stop();
    timeView.setText(CommonUtils.convertTimeStampToDurationTime(duration));
    seekBar.setProgress(0);
  }
}
