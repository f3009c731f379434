/*
 * Turns each OneOnOneMessage into a row, and reuses inflated rows through a MessageViewHolder kept
 * in the view's tag. getView sets the row's side, time and tick, then MediaRows.show decides the
 * path. Media rows get their listeners in showMedia. Other rows go through showText, which shows a
 * sticker image or the message's HTML with its links swapped for in-app spans, cached by text. The
 * audio fields hold one MediaPlayer and Handler with the URL and id of the clip that plays, and
 * releasePlayer ends that player.
 */
package com.solberix.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.custom.RoundedImageView;
import com.solberix.emoji.custom.EmojiTextView;
import com.solberix.models.OneOnOneMessage;
import com.solberix.plugins.FileSharing;
import com.solberix.plugins.LruSpannableCache;
import com.solberix.sticker.custom.StickerKeyboard;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of a one-to-one chat: the user's own messages on the right with their tick (one for
 * sent, two for read), the buddy's on the left. A row shows by the message's type; a text
 * shows its emoji as images, a sticker as its image, and a chatroom invitation
 * (a link "joinchatroom:ID:PASSWORD:NAME") joins the chatroom when tapped.
 */
public class OneToOneMessageAdapter extends ArrayAdapter<OneOnOneMessage> {

    /**
     * Group 1 is the chatroom id (digits only), group 2 the password (no colons), and group 3 the
     * name, which takes the rest and may hold colons: "joinchatroom:7:abc:Prayer: evening" gives
     * "7", "abc" and "Prayer: evening".
     */
    private static final Pattern INVITATION = Pattern.compile("joinchatroom:([0-9]+):([^:]*):(.*)");

    final Context context;
    /** The texts of the rows shown last, with their links, by message text. */
    private final LruSpannableCache texts = new LruSpannableCache(16, 0.75f, true);

    public OneToOneMessageAdapter(Context context, List<OneOnOneMessage> messages) {
        // ArrayAdapter never inflates resource 0 here, because getView inflates
        // custom_list_item_message itself.
        super(context, 0, messages);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        // With no row to recycle, the layout is inflated and its views found once, then kept in
        // the tag. A recycled row still shows its last message, so every field below is set again
        // either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_list_item_message, parent, false);
            holder = new MessageViewHolder();
            holder.containerLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutMessageContainer);
            holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutMessageContent);
            holder.messageView = (EmojiTextView) convertView.findViewById(R.id.textViewMessage);
            holder.imageView = (RoundedImageView) convertView.findViewById(R.id.imageViewMessageImage);
            holder.dateView = (TextView) convertView.findViewById(R.id.textViewMessageTime);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.textViewMessageTick);
            MediaRows.findViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        OneOnOneMessage message = getItem(position);
        ((LinearLayout) holder.rootView).setGravity(message.self == 1 ? Gravity.END : Gravity.START);
        // The time follows the device's 12- or 24-hour setting.
        holder.dateView.setText(DateFormat.getTimeFormat(context).format(message.sentTimestamp));
        holder.subtitleView.setVisibility(message.self == 1 ? View.VISIBLE : View.GONE);
        // A messagetick of 3 shows two ticks, and any other value shows one; the line above hides
        // the tick for the buddy's messages.
        holder.subtitleView.setText(message.messagetick == 3 ? "\u2713\u2713" : "\u2713");
        if (MediaRows.show(holder, message.type, message.message)) {
            // This matters for recycled rows, since showText may have made the sticker image
            // visible for an earlier message.
            holder.imageView.setVisibility(View.GONE);
            showMedia(holder, message, position);
        } else {
            showText(holder, message);
        }
        return convertView;
    }

    /** The clip that plays (its URL and message's id), the player, and the clip's progress updates. */
    final Handler handler = new Handler();
    final MediaPlayer mediaPlayer = new MediaPlayer();
    String currentlyPlayingAudio = "";
    Long currentlyPlayingId = 0L;
    Runnable progressRunnable;

    /** The listeners of a media row: a picture opens in the preview, a file opens, a clip plays, a video downloads, retries or opens. */
    private void showMedia(MessageViewHolder holder, OneOnOneMessage message, int position) {
        // Only the first "#" splits. "a.jpg#b.jpg" gives two parts and the array preview
        // listeners, and "a#b#c" gives "a" and "b#c". A text with no "#" gives one part and the
        // listeners that take the message itself.
        String[] parts = message.message.split("#", 2);
        switch (message.type) {
            case FileSharing.TYPE_IMAGE:
                holder.thumbnailView.setOnClickListener(parts.length == 2 ? new ImagePreviewArrayListener(this, parts) : new OneToOneImagePreviewListener(this, message));
                holder.rootView.setOnClickListener(parts.length == 2 ? new ImagePreviewArrayClickListener(this, parts) : new OneToOneImageViewListener(this, message));
                break;
            case FileSharing.TYPE_FILE:
                holder.attachmentView.setOnClickListener(new OneToOneFileOpenListener(this, message));
                break;
            case FileSharing.TYPE_AUDIO:
                // The button shows play unless this row's id is the one playAudio recorded as
                // playing, so a recycled row keeps the right icon while a clip plays.
                setBtnColor(position, holder.playIconView, !message.id.equals(currentlyPlayingId));
                holder.playIconView.setOnClickListener(new OneToOneAudioPlayListener(this, message, position, holder.playIconView, holder.messageView, holder.seekBar));
                break;
            case FileSharing.TYPE_VIDEO_LINK:
                // The whole text already in the view becomes one clickable span that downloads the
                // video, and LinkMovementMethod lets the span get taps.
                SpannableString link = new SpannableString(holder.messageView.getText());
                link.setSpan(new VideoDownloadSpan2(this, message), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.messageView.setText(link);
                holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.attachmentView.setOnClickListener(new VideoDownloadClickListener2(this, message, holder.progressWheel, holder.attachmentView));
                break;
            case FileSharing.TYPE_VIDEO_FAILED:
                holder.attachmentView.setOnClickListener(new VideoDownloadRetryListener2(this, message, holder.progressWheel, holder.attachmentView));
                break;
            case FileSharing.TYPE_VIDEO_STORED:
                holder.attachmentView.setOnClickListener(new FileOpenClickListener2(this, message));
        }
    }

    /** Stops the clip's progress updates and releases the player, once the screen is gone. */
    public void releasePlayer() {
        // Removing the progress updates first keeps a queued update from reading the released
        // player; after release this MediaPlayer can't play again.
        handler.removeCallbacks(progressRunnable);
        mediaPlayer.release();
    }

    /** The row's play button: play, or pause while its clip plays. */
    void setBtnColor(int position, ImageView button, boolean play) {
        button.setBackgroundResource(play ? R.drawable.play : R.drawable.pause);
    }

    /** Plays the clip at the URL (of the message with that id) from its start, moving the row's seek bar and time along. */
    void playAudio(String url, long id, ImageView button, MediaPlayer player, int position, TextView timeView, SeekBar seekBar) {
        try {
            // The previous clip's progress updates stop before the player is reused. reset returns
            // it to the idle state, where setDataSource is allowed.
            handler.removeCallbacks(progressRunnable);
            player.reset();
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    currentlyPlayingAudio = url;
                    currentlyPlayingId = id;
                    setBtnColor(position, button, false);
                    seekBar.setMax(mp.getDuration());
                    progressRunnable = new AudioProgressUpdater2(OneToOneMessageAdapter.this, mp, seekBar, mp.getDuration(), timeView);
                    handler.post(progressRunnable);
                    mp.setOnCompletionListener(new AudioCompletionListener2(OneToOneMessageAdapter.this, position, button, timeView, mp.getDuration(), seekBar));
                }
            });
            // prepareAsync returns at once. Playback, the playing URL and id, the pause image, the
            // seek bar's maximum in milliseconds and the progress updates all start in onPrepared.
            // An IOException from setDataSource is only printed, and nothing plays.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showText(MessageViewHolder holder, OneOnOneMessage message) {
        // getSticker gives 0 when the text names no sticker, and otherwise a resource id that is
        // shown instead of the text.
        int sticker = StickerKeyboard.getSticker(context, message.message);
        holder.imageView.setVisibility(sticker == 0 ? View.GONE : View.VISIBLE);
        holder.messageView.setVisibility(sticker == 0 ? View.VISIBLE : View.GONE);
        if (sticker != 0) {
            holder.imageView.setImageResource(sticker);
            return;
        }
        SpannableString text = texts.get(message.message);
        if (text == null) {
            text = new SpannableString(Html.fromHtml(message.message));
            // Each link is checked first as an invitation, then by its scheme in roomSpan. A link
            // that matches neither stays a URLSpan and opens as a normal link.
            for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
                Matcher invitation = INVITATION.matcher(link.getURL());
                ClickableSpan room = roomSpan(link.getURL(), message);
                if (invitation.matches()) {
                    // The span takes id, name and password, so the groups go in as 1, 3, 2.
                    text.setSpan(new ChatroomJoinSpan(this, invitation.group(1), invitation.group(3), invitation.group(2)),
                            text.getSpanStart(link), text.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.removeSpan(link);
                } else if (room != null) {
                    text.setSpan(room, text.getSpanStart(link), text.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.removeSpan(link);
                }
            }
            texts.put(message.message, text);
        }
        // A fresh copy goes to the view, so setEmojiText never gets the cached instance.
        holder.messageView.setEmojiText(new SpannableString(text));
        holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** What a link "kind:room" of the buddy's call, broadcast, screen share or board opens; null for other links. */
    private ClickableSpan roomSpan(String url, OneOnOneMessage message) {
        // Splits once at the first colon: "avchat:avchat-2" gives "avchat" and "avchat-2". Call
        // and broadcast spans get both parts and the buddy's id, while screen share and board
        // spans get only the part after the colon. Any other scheme, such as http, gives null.
        String[] parts = url.split(":", 2);
        switch (parts[0]) {
            case "avchat":
            case "avbroadcast":
                return new VideoChatJoinSpan(this, parts, message.fromId);
            case "screenshare":
                return new ScreenShareSpan(this, parts[1], message);
            case "whiteboard":
                return new WhiteboardAcceptSpan(this, parts[1], message);
            case "writeboard":
                return new WriteBoardSpan2(this, parts[1]);
            default:
                return null;
        }
    }
}
