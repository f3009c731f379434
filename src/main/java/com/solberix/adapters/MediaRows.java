/*
 * Shared helper for the rows of both chat adapters. findViews stores the media views in the holder
 * once per new row, and show then picks which of them appear for each message type and fills them.
 * A type that is not a media type returns false with every media view hidden, so the caller draws
 * text. The click listeners are left to the caller.
 */
package com.solberix.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.christlobby.chat.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.plugins.FileSharing;

import java.io.File;

/**
 * The media rows of both chats, by the message's type: a picture, a file (its name), an audio
 * clip (play button, seek bar and time), or a video: its download link, the wheel while it is
 * sent or downloaded ("6", "10", "18"), a retry after a failed download, the stored video. Each
 * adapter sets the listeners of its own messages.
 */
class MediaRows {

    /** The media views of a new row (the picture only where the row has no picture view yet). */
    static void findViews(MessageViewHolder holder, View row) {
        // The row itself is kept as rootView, which show uses for clicks and for a Context.
        holder.rootView = row;
        // ChatroomMessageAdapter sets thumbnailView to its sticker view before calling this, so
        // its pictures show in that view.
        if (holder.thumbnailView == null) {
            holder.thumbnailView = (ImageView) row.findViewById(R.id.imageViewMediaPicture);
        }
        holder.playIconView = (ImageView) row.findViewById(R.id.imageViewMediaPlay);
        holder.seekBar = (SeekBar) row.findViewById(R.id.seekBarMediaAudio);
        holder.attachmentView = (ImageView) row.findViewById(R.id.imageViewMediaAttachment);
        holder.progressWheel = (ProgressWheel) row.findViewById(R.id.progressWheelMedia);
    }

    /** Shows the views of a media row for the type and text; false, with them hidden, for a text row. */
    static boolean show(MessageViewHolder holder, String type, String text) {
        boolean image = FileSharing.TYPE_IMAGE.equals(type);
        boolean audio = FileSharing.TYPE_AUDIO.equals(type);
        boolean file = FileSharing.TYPE_FILE.equals(type);
        boolean busy = "6".equals(type) || "10".equals(type) || "18".equals(type);
        boolean video = busy || FileSharing.TYPE_VIDEO_LINK.equals(type) || FileSharing.TYPE_VIDEO_STORED.equals(type)
                || FileSharing.TYPE_VIDEO_FAILED.equals(type);
        // A recycled row may carry a listener from an earlier message, and setOnClickListener
        // makes a view clickable even when given null, so setClickable(false) must come after it.
        for (View view : new View[]{holder.rootView, holder.thumbnailView}) {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        holder.playIconView.setVisibility(audio ? View.VISIBLE : View.GONE);
        holder.seekBar.setVisibility(audio ? View.VISIBLE : View.GONE);
        // && binds tighter than ||, so a file, or a video that is not busy, shows the attachment
        // icon; a busy type such as "6" shows the wheel instead.
        holder.attachmentView.setVisibility(file || video && !busy ? View.VISIBLE : View.GONE);
        holder.progressWheel.setVisibility(busy ? View.VISIBLE : View.GONE);
        holder.thumbnailView.setVisibility(image ? View.VISIBLE : View.GONE);
        if (!image && !audio && !file && !video) {
            return false;
        }
        holder.messageView.setVisibility(image ? View.GONE : View.VISIBLE);
        // A picture with two parts loads the second as a URL, one without loads the whole text as
        // a local file, and a file row shows the text before the first '#'.
        String[] parts = text.split("#", 2);
        if (image && parts.length == 2) {
            LocalStorageFactory.getPicassoInstance().load(parts[1]).into(holder.thumbnailView);
        } else if (image) {
            LocalStorageFactory.getPicassoInstance().load(new File(text)).into(holder.thumbnailView);
        } else if (audio) {
            holder.playIconView.setBackgroundResource(R.drawable.play);
            holder.seekBar.setProgress(0);
            // The text starts empty because the chatroom adapter hands this view to the clip as
            // its time view.
            holder.messageView.setText("");
        } else if (file) {
            holder.attachmentView.setImageResource(android.R.drawable.ic_menu_save);
            holder.messageView.setText(parts[0]);
        } else if (busy) {
            holder.progressWheel.spin();
            // Type "6" shows the file name taken from its path, e.g. "/x/clip.mp4" gives
            // "clip.mp4"; "10" and "18" show the downloading text.
            holder.messageView.setText("6".equals(type) ? new File(text).getName() : holder.rootView.getContext().getString(R.string.downloading_video));
        } else if (FileSharing.TYPE_VIDEO_STORED.equals(type)) {
            holder.attachmentView.setImageResource(android.R.drawable.ic_media_play);
            holder.messageView.setText(new File(text).getName());
        } else {
            boolean failed = FileSharing.TYPE_VIDEO_FAILED.equals(type);
            holder.attachmentView.setImageResource(failed ? android.R.drawable.ic_menu_rotate : android.R.drawable.stat_sys_download);
            holder.messageView.setText(failed ? R.string.download_failed : R.string.download_video);
        }
        return true;
    }
}
