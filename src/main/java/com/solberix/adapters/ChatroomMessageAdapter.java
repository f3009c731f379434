package com.solberix.adapters;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.emoji.custom.EmojiTextView;
import com.solberix.models.ChatroomMessage;
import com.solberix.sticker.custom.StickerKeyboard;
import com.solberix.utils.SessionData;

import java.util.List;

/**
 * The rows of a chatroom's messages: each message type has a row of its own. A text message
 * shows its sender (none for the user's own), its text with emoji, or its sticker, and its time.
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
		// The media and call rows come with their issues, as cases of their own
		switch (message.type) {
			case "0":
			default:
				return getTextRow(message, convertView, parent);
		}
	}

	private View getTextRow(ChatroomMessage message, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.custom_list_item_chatroom_message, parent, false);
			holder = new MessageViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.textViewChatroomMessageSender);
			holder.messageView = (EmojiTextView) convertView.findViewById(R.id.textViewChatroomMessage);
			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.imageViewChatroomSticker);
			holder.dateView = (TextView) convertView.findViewById(R.id.textViewChatroomMessageTime);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		boolean own = message.fromId == SessionData.getInstance().getId();
		holder.titleView.setVisibility(own ? View.GONE : View.VISIBLE);
		holder.titleView.setText(message.fromName);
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
		holder.dateView.setText(DateFormat.format("HH:mm", message.sentTimestamp));
		return convertView;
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
