/*
 * Maps emoji codes in text to drawables. getEmojis lists the allowed drawable ids, getEmoji
 * resolves a name within that list, and getSmiledText covers each recognised code in a text with
 * an ImageSpan.
 */
package com.solberix.emoji.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.solberix.emoji.mapping.EmojiDrawableArrayListCarCategory;
import com.solberix.emoji.mapping.EmojiDrawableArrayListNatureCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji travel in a message's text as codes, the emoji's drawable name between colons
 * (":house:"); a code of an emoji the mappings hold shows as its image.
 */
public class EmoticonUtils {

    /**
     * A code is lowercase letters, digits or underscores between colons.
     */
    private static final Pattern CODE = Pattern.compile(":([a-z0-9_]+):");

    /** The emoji of the smiley keyboard, in the mappings' order. */
    public static List<Integer> getEmojis() {
        // The nature emoji come first and then the car emoji, and a list index is a keyboard
        // position. A new list is built on every call.
        List<Integer> emojis = new ArrayList<Integer>(EmojiDrawableArrayListNatureCategory.emojiNature);
        emojis.addAll(EmojiDrawableArrayListCarCategory.emojicars);
        return emojis;
    }

    /** The emoji of that name at the size, or null when the mappings hold no such emoji. */
    public static Drawable getEmoji(Context context, String name, int size) {
        // getIdentifier gives 0 when the package has no drawable of that name.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // Drawables outside the mappings are refused too, so a code cannot show an arbitrary app
        // drawable.
        if (id == 0 || !getEmojis().contains(id)) {
            return null;
        }
        Drawable emoji = context.getResources().getDrawable(id);
        // The bounds make the drawable square at the given size.
        emoji.setBounds(0, 0, size, size);
        return emoji;
    }

    public static Spannable getSmiledText(Context context, String text, int size) {
        // A null text is treated as empty and gives an empty Spannable.
        return getSmiledText(context, new SpannableString(text == null ? "" : text), size);
    }

    /** The text with each emoji code covered by the emoji's image; the text's own spans stay. */
    public static Spannable getSmiledText(Context context, SpannableString text, int size) {
        // For example, in "hi :house:!" the match runs from index 3 to index 10, so the image
        // replaces the code including both colons.
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            Drawable emoji = getEmoji(context, matcher.group(1), size);
            if (emoji != null) {
                // Codes that resolve to null are left as plain text.
                text.setSpan(new ImageSpan(emoji, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
