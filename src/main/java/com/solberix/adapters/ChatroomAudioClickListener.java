/*
 * Handles a tap on a chatroom audio message. A tap on the message the adapter holds as playing
 * stops it and reloads it at the start without playing. Any other message is handed to the
 * adapter's playAudio. State lives in the adapter's playingId, playingUrl and mediaPlayer, which
 * all of its listeners share.
 */
package com.solberix.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.models.ChatroomMessage;
import com.solberix.utils.CommonUtils;

/**
 * Click listener for audio messages in chatrooms<br><br>
 * Seekbar and play/pause, play progress functionality is included
 */
class ChatroomAudioClickListener implements View.OnClickListener {

    final ChatroomMessageAdapter adapter;
    final ChatroomMessage message;
    final int position;
    final ImageView playButton;
    final TextView durationView;
    final SeekBar seekBar;

    ChatroomAudioClickListener(ChatroomMessageAdapter adapter, ChatroomMessage message, int position, ImageView playButton, TextView durationView, SeekBar seekBar) {
        this.adapter = adapter;
        this.message = message;
        this.position = position;
        this.playButton = playButton;
        this.durationView = durationView;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(final View v) {
        // A message with an empty or null body is ignored, since the body is the audio source
        // passed to the player.
        if (!TextUtils.isEmpty(message.message)) {
            try {
                // Matching playingId chooses stop over start. Clearing playingUrl and playingId
                // first means the next tap on this row takes the playAudio branch.
                if (message.getId() == adapter.playingId) {

                    adapter.playingUrl = "";
                    adapter.playingId = 0l;

                    adapter.mediaPlayer.stop();
                    adapter.mediaPlayer.reset();
                    adapter.setBtnColor(ChatroomAudioClickListener.this.position, playButton, true);

                    // After reset the player is idle, so the same source is set and prepared again
                    // before the duration and position below are read. A failure here is only
                    // printed.
                    try {
                        adapter.mediaPlayer.setDataSource(message.message);
                        adapter.mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int duration = adapter.mediaPlayer.getDuration();
                    durationView.setText(CommonUtils.convertTimeStampToDurationTime(duration));
                    seekBar.setMax(duration);
                    seekBar.setProgress(adapter.mediaPlayer.getCurrentPosition());

                } else {
                    adapter.playAudio(message.message, message.getId(), playButton, adapter.mediaPlayer, ChatroomAudioClickListener.this.position, durationView, seekBar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
