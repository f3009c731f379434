package com.solberix.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.emoji.custom.EmojiTextView;
import com.solberix.models.ChatroomMessage;
import com.solberix.plugins.FileSharing;
import com.solberix.sticker.custom.StickerKeyboard;
import com.solberix.utils.SessionData;

import java.io.IOException;
import java.util.List;

/**
 * The rows of a chatroom's messages, each with its sender (none for the user's own) and time: a
 * text with its emoji, a sticker, or a media row in the same views (MediaRows).
 */
public class ChatroomMessageAdapter extends ArrayAdapter<ChatroomMessage> {

	final Context context;

	public ChatroomMessageAdapter(Context context, List<ChatroomMessage> messages) {
		super(context, 0, messages);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatroomMessage message = getItem(position);
		MessageViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.custom_list_item_chatroom_message, parent, false);
			holder = new MessageViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.textViewChatroomMessageSender);
			holder.messageView = (EmojiTextView) convertView.findViewById(R.id.textViewChatroomMessage);
			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.imageViewChatroomSticker);
			holder.dateView = (TextView) convertView.findViewById(R.id.textViewChatroomMessageTime);
			MediaRows.findViews(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		boolean own = message.fromId == SessionData.getInstance().getId();
		holder.titleView.setVisibility(own ? View.GONE : View.VISIBLE);
		holder.titleView.setText(message.fromName);
		holder.dateView.setText(DateFormat.format("HH:mm", message.sentTimestamp));
		if (MediaRows.show(holder, message.type, message.message)) {
			showMedia(holder, message);
			return convertView;
		}
		int sticker = StickerKeyboard.getSticker(context, message.message);
		holder.messageView.setVisibility(sticker == 0 ? View.VISIBLE : View.GONE);
		holder.thumbnailView.setVisibility(sticker == 0 ? View.GONE : View.VISIBLE);
		if (sticker == 0 && message.message.contains("<a href=")) {
			holder.messageView.setEmojiText(withRoomLinks(message));
			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (sticker == 0) {
			holder.messageView.setEmojiText(message.message);
		} else {
			holder.thumbnailView.setImageResource(sticker);
		}
		return convertView;
	}

	/** The clip that plays (its URL and message's id), the player, and the clip's progress updates. */
	final Handler handler = new Handler();
	final MediaPlayer mediaPlayer = new MediaPlayer();
	String playingUrl = "";
	long playingId;
	Runnable audioProgressRunnable;

	/** The listeners of a media row: a picture opens in the preview, a file opens, a clip plays, a video downloads, retries or opens. */
	private void showMedia(MessageViewHolder holder, ChatroomMessage message) {
		String[] parts = message.message.split("#", 2);
		switch (message.type) {
			case FileSharing.TYPE_IMAGE:
				holder.thumbnailView.setOnClickListener(parts.length == 2 ? new ImageUrlPreviewListener(this, parts) : new ImageMessagePreviewListener(this, message));
				holder.rootView.setOnClickListener(parts.length == 2 ? new ImagePathPreviewListener(this, parts[1]) : new ImageMessageViewListener(this, message));
				break;
			case FileSharing.TYPE_FILE:
				holder.attachmentView.setOnClickListener(new ChatroomFileClickListener(this, message));
				break;
			case FileSharing.TYPE_AUDIO:
				setBtnColor(getPosition(message), holder.playIconView, message.getId() != playingId);
				holder.playIconView.setOnClickListener(new ChatroomAudioClickListener(this, message, getPosition(message), holder.playIconView, holder.messageView, holder.seekBar));
				break;
			case FileSharing.TYPE_VIDEO_LINK:
				SpannableString link = new SpannableString(holder.messageView.getText());
				link.setSpan(new VideoDownloadSpan(this, message), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.messageView.setText(link);
				holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
				holder.attachmentView.setOnClickListener(new VideoDownloadClickListener(this, message, holder.progressWheel, holder.attachmentView));
				break;
			case FileSharing.TYPE_VIDEO_FAILED:
				holder.attachmentView.setOnClickListener(new VideoDownloadRetryListener(this, message, holder.progressWheel, holder.attachmentView));
				break;
			case FileSharing.TYPE_VIDEO_STORED:
				holder.attachmentView.setOnClickListener(new FileOpenClickListener(this, message));
		}
	}

	/** Stops the clip's progress updates and releases the player, once the screen is gone. */
	public void releasePlayer() {
		handler.removeCallbacks(audioProgressRunnable);
		mediaPlayer.release();
	}

	/** The row's play button: play, or pause while its clip plays. */
	void setBtnColor(int position, ImageView button, boolean play) {
		button.setBackgroundResource(play ? R.drawable.play : R.drawable.pause);
	}

	/** Plays the clip at the URL (of the message with that id) from its start, moving the row's seek bar and time along. */
	void playAudio(String url, long id, ImageView button, MediaPlayer player, int position, TextView timeView, SeekBar seekBar) {
		try {
			handler.removeCallbacks(audioProgressRunnable);
			player.reset();
			player.setDataSource(url);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					playingUrl = url;
					playingId = id;
					setBtnColor(position, button, false);
					seekBar.setMax(mp.getDuration());
					audioProgressRunnable = new AudioProgressUpdater(ChatroomMessageAdapter.this, mp, seekBar, mp.getDuration(), timeView);
					handler.post(audioProgressRunnable);
					mp.setOnCompletionListener(new AudioCompletionListener(ChatroomMessageAdapter.this, position, button, timeView, mp.getDuration(), seekBar));
				}
			});
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The text, each link "kind:room" of a member's conference, broadcast, screen share or board made a span that opens it. */
	private SpannableString withRoomLinks(ChatroomMessage message) {
		SpannableString text = new SpannableString(Html.fromHtml(message.message));
		for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
			String[] parts = link.getURL().split(":", 2);
			ClickableSpan span = null;
			switch (parts[0]) {
				case "avbroadcast":
					span = new ChatroomVideoCallSpan(this, parts, message.chatroomId);
					break;
				case "screenshare":
					span = new ScreenShareVideoChatSpan(this, parts[1], message);
					break;
				case "conference":
				case "audioconference":
					span = new ChatroomCallSpan(this, parts, parts[0].equals("audioconference"), message.chatroomId);
					break;
				case "whiteboard":
					span = new WhiteboardInviteSpan(this, parts[1]);
					break;
				case "writeboard":
					span = new WriteBoardSpan(this, parts[1]);
					break;
			}
			if (span != null) {
				text.setSpan(span, text.getSpanStart(link), text.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.removeSpan(link);
			}
		}
		return text;
	}
}
