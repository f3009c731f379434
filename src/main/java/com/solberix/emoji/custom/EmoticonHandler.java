package com.solberix.emoji.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.christlobby.chat.R;

import java.util.ArrayList;

/**
 * Watches an EditText so that an emoji inserted as an ImageSpan over its placeholder text is
 * deleted as a whole when any part of it is edited.
 */
public class EmoticonHandler implements TextWatcher
{

	private final EditText editText;
	private final ArrayList<ImageSpan> affectedSpans = new ArrayList<>();
	private int emojiSize;


	public EmoticonHandler(final EditText editText, Context context)
	{
		super();
		this.editText = editText;
		// Registering in the constructor means one handler per EditText; creating a second one
		// would attach a second watcher.
		this.editText.addTextChangedListener(this);
		// This dimension-based size is always overwritten below whenever it differs from the
		// resource sum, so the final size always equals that sum.
		emojiSize = (int) context.getResources().getDimension(R.dimen.emoji_size);
		// Density is used as a float, so fractional densities such as 1.5 or 0.75 divide as they are.
		emojiSize = (int) (emojiSize / context.getResources().getDisplayMetrics().density);
		emojiSize += 7;
		int resourceSize = Integer.parseInt(context.getResources().getString(R.string.emoji_size_actual)) + Integer.parseInt(context.getResources().getString(R.string.emoji_size_extra));
		if (emojiSize != resourceSize)
		{
			emojiSize = resourceSize;
		}
	}


	/**
	 * Replaces the current selection with ns and covers exactly ns with an image span, so ns must
	 * be non-empty for the span to cover anything.
	 */
	public void insert(String ns, Drawable emoticon)
	{

		emoticon.setBounds(0, 0, emojiSize, emojiSize);
		ImageSpan span = new ImageSpan(emoticon, ImageSpan.ALIGN_BOTTOM);

		// With no cursor the selection is -1, and replace would then throw.
		final int selectionStart = this.editText.getSelectionStart();
		int selectionEnd = this.editText.getSelectionEnd();

		final Editable e = this.editText.getEditableText();

		e.replace(selectionStart, selectionEnd, ns);
		// Exclusive-exclusive keeps text typed right next to the emoji out of its span, so the
		// span always covers only the placeholder.
		e.setSpan(span, selectionStart, selectionStart + ns.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}


	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
		// Only deletions or replacements of existing text can break an emoji; pure insertions have
		// count 0 and are ignored.
		if (count > 0)
		{
			int end = start + count;
			Editable message = this.editText.getEditableText();
			ImageSpan[] list = message.getSpans(start, end, ImageSpan.class);

			for (ImageSpan span : list)
			{
				final int spanStart = message.getSpanStart(span);
				final int spanEnd = message.getSpanEnd(span);
				// getSpans also returns spans that merely touch the range; this check keeps only
				// spans that truly overlap the removed text, so typing at an emoji's edge does not
				// delete it.
				if ((spanStart < end) && (spanEnd > start))
				{
					// Spans are collected now because their positions must be read before the edit
					// shifts or collapses them.
					this.affectedSpans.add(span);
				}
			}
		}
	}


	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
	}


	@Override
	public void afterTextChanged(final Editable s)
	{
		// Deleting from the editable fires this watcher again, so the spans are taken out of the
		// list before the loop: the nested pass only sees what its own deletion affected, and spans
		// from one edit are not deleted again on a later edit.
		Editable message = editText.getEditableText();
		ArrayList<ImageSpan> spans = new ArrayList<>(this.affectedSpans);
		this.affectedSpans.clear();
		for (ImageSpan span : spans)
		{
			final int start = message.getSpanStart(span);
			final int end = message.getSpanEnd(span);
			// The span is removed before deleting so the rest of its placeholder text goes with it
			// and the emoji is not left half-drawn.
			message.removeSpan(span);

			// If the edit removed the whole placeholder, start equals end and nothing is left to
			// delete.
			if (start != end)
			{
				message.delete(start, end);
			}
		}
	}


}
