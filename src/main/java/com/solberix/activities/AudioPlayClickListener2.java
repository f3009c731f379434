/*
 * Toggles playback of the activity's audioUrl on each tap of a play/pause icon. The activity's
 * shared isAudioPlaying flag picks the branch. Starting resets the player, sets the data source
 * and prepares it asynchronously. The prepared callback then starts playback, schedules a progress
 * runnable on the activity's handler and registers a completion listener that restores the idle
 * state. Stopping swaps the icon back and stops the player only if it is actually playing.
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

class AudioPlayClickListener2 implements View.OnClickListener {
    final ChatroomActivity activity;
    final ImageView icon;
    final MediaPlayer player;
    final SeekBar seekBar;
    final int duration;
    final TextView timeLabel;

    AudioPlayClickListener2(ChatroomActivity activity, ImageView icon, MediaPlayer player,
                            SeekBar seekBar, int duration, TextView timeLabel) {
        this.activity = activity;
        this.icon = icon;
        this.player = player;
        this.seekBar = seekBar;
        this.duration = duration;
        this.timeLabel = timeLabel;
    }

    @Override
    public void onClick(View v) {


        // The flag, not player.isPlaying(), chooses the branch, so a tap while the clip is still
        // preparing lands here and only clears the flag and icon.
        if (activity.isAudioPlaying) {

            activity.isAudioPlaying = false;

            icon.setBackgroundResource(R.drawable.play);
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

            icon.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE,
                    Color.parseColor("#000000")));
            icon.setBackgroundResource(R.drawable.pause);

            try {

                // reset() returns the player to the idle state, so setDataSource is valid even
                // after an earlier play or stop.
                player.reset();
                player.setDataSource(activity.audioUrl);
                // prepareAsync() loads the remote audio off the UI thread; playback starts once
                // the player reports it is prepared.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Skips starting if the user tapped stop while preparation was still
                        // running.
                        if (!activity.isAudioPlaying) {
                            return;
                        }
                        player.start();

                        activity.audioProgressRunnable =
                                new AudioProgressRunnable2(AudioPlayClickListener2.this);
                        // The first progress update runs 100 ms after start;
                        // AudioProgressRunnable2 reschedules itself from then on.
                        activity.handler.postDelayed(activity.audioProgressRunnable, 100);
                        player.setOnCompletionListener(
                                new AudioCompletionListener2(AudioPlayClickListener2.this));
                    }
                });
                player.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
