/*
 * Lets HTML image tags and the smiley keyboard turn an emoji name into its drawable, sized to fit
 * the text.
 */
package com.solberix.emoji.custom;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * The image of an emoji by its name, at the size of the view's emoji (an EmojiTextView's emoji
 * size, else its line height); null for a name the emoji mappings lack.
 */
public class EmojiImageGetter implements Html.ImageGetter {

    private final TextView view;

    public EmojiImageGetter(TextView view) {
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        // The size is an EmojiTextView's emojiSize; any other TextView uses its line height.
        int size = view instanceof EmojiTextView ? ((EmojiTextView) view).emojiSize : view.getLineHeight();
        // Returns null for names the mappings lack, so the caller must handle a missing image.
        return EmoticonUtils.getEmoji(view.getContext(), source, size);
    }
}
