/*
 * Shows text after passing the stored context, the given text and a size fixed in the constructor
 * to EmoticonUtils.getSmiledText, then setting the returned value with setText, for both String
 * and SpannableString input.
 */
package com.solberix.emoji.custom;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

import com.christlobby.chat.R;

public class EmojiTextView extends TextView
{

	Context context;
	int emojiSize;
	/**
	 * Field initializers run after super() returns but before the constructor body, so this getter
	 * is built while context and emojiSize are still unset.
	 */
	private Html.ImageGetter imageGetter = new EmojiImageGetter(this);

	//region constructors
	public EmojiTextView(Context context)
	{
		super(context);
		this.context = context;
		// The size is the sum of two string resources parsed as integers. A resource that is not a
		// number throws NumberFormatException here, and the view is not created.
		emojiSize = Integer.parseInt(context.getResources().getString(R.string.emoji_size_actual)) + Integer.parseInt(context.getResources().getString(R.string.emoji_size_extra));

	}

	public EmojiTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		emojiSize = Integer.parseInt(context.getResources().getString(R.string.emoji_size_actual)) + Integer.parseInt(context.getResources().getString(R.string.emoji_size_extra));

	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
		emojiSize = Integer.parseInt(context.getResources().getString(R.string.emoji_size_actual)) + Integer.parseInt(context.getResources().getString(R.string.emoji_size_extra));
	}
	//endregion

	public void setEmojiText(String text) {
		setText(EmoticonUtils.getSmiledText(context, text, emojiSize));
	}

	public void setEmojiText(SpannableString text) {
		setText(EmoticonUtils.getSmiledText(context, text, emojiSize));
	}
}
