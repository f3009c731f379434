/*
 * Handles taps on a one-to-one audio message using the adapter's shared MediaPlayer. If the tapped
 * message is the one currently playing, it stops and resets the player, restores the button,
 * reloads the same source and shows the full duration on an empty seek bar. Otherwise it delegates
 * to the adapter's playAudio. Messages with empty text are ignored.
 */
package com.solberix.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.CommonUtils;

class OneToOneAudioPlayListener implements View.OnClickListener {
  final OneToOneMessageAdapter adapter;
  final OneOnOneMessage message;
  final int position;
  final ImageView playIcon;
  final TextView durationView;
  final SeekBar seekBar;

  OneToOneAudioPlayListener(
    OneToOneMessageAdapter adapter,
    OneOnOneMessage message,
    int position,
    ImageView playIcon,
    TextView durationView,
    SeekBar seekBar
  ) {
    this.adapter = adapter;
    this.message = message;
    this.position = position;
    this.playIcon = playIcon;
    this.durationView = durationView;
    this.seekBar = seekBar;
  }

  @Override
  public void onClick(View view) {
    final int duration;
    boolean isEmptyMessage = TextUtils.isEmpty(message.message);
    try {
      if (!isEmptyMessage) {
        // currentlyPlayingId is a Long, so longValue() throws if it is null, and the outer catch
        // only prints that error.
        if (message.id == adapter.currentlyPlayingId.longValue()) {
          // Tapping the message that is already playing stops it and rewinds
          adapter.currentlyPlayingAudio = "";
          adapter.currentlyPlayingId = 0L;
          adapter.mediaPlayer.stop();
          adapter.mediaPlayer.reset();
          adapter.setBtnColor(position, playIcon, true);

          // Preparing again after reset leaves the player ready at position 0, so the seek bar
          // shows 0 out of the full duration read just below.
          try {
            adapter.mediaPlayer.setDataSource(message.message);
            adapter.mediaPlayer.prepare();
          } catch (Exception e) {
            e.printStackTrace();
          }
          duration = adapter.mediaPlayer.getDuration();
          durationView.setText(CommonUtils.convertTimeStampToDurationTime(duration));
          seekBar.setMax(duration);
          seekBar.setProgress(adapter.mediaPlayer.getCurrentPosition());
        } else {
          adapter.playAudio(message.message, message.id, playIcon, adapter.mediaPlayer, position, durationView, seekBar);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
