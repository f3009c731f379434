/*
 * Caches the views of one message row so an adapter can fill a recycled row without looking each
 * view up again. These run from the root and layouts to the text, avatar, image, thumbnail, play
 * icon, progress wheel and seek bar.
 */
package com.solberix.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberix.custom.RoundedImageView;
import com.solberix.emoji.custom.EmojiTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

class MessageViewHolder {

    public View rootView;
    public RelativeLayout contentLayout;
    public RelativeLayout containerLayout;
    public ImageView avatarView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView dateView;
    public EmojiTextView messageView;

    public ImageView playIconView;
    public ImageView attachmentView;

    public RoundedImageView imageView;
    public ProgressWheel progressWheel;
    public ImageView thumbnailView;
    public SeekBar seekBar;
}
