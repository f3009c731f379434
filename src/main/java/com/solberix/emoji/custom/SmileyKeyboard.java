/*
 * Ties an emoji grid to a message field. The grid's adapter reports a tapped position, which is
 * turned into the emoji's drawable name and inserted into the field as its code, with the image
 * shown over it.
 */
package com.solberix.emoji.custom;

import android.content.Context;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solberix.sticker.adapter.StickerGridviewImageAdapter;

/**
 * The smiley keyboard of a message field: a grid of the emoji; a tapped one goes into the field
 * as its code under its image.
 */
public class SmileyKeyboard implements StickerGridviewImageAdapter.StickerClickInterface {

    private final Context context;
    private final EmoticonHandler handler;
    private final EmojiImageGetter imageGetter;
    private final StickerGridviewImageAdapter adapter;

    public SmileyKeyboard(Context context, EditText input) {
        this.context = context;
        // The handler owns the field and puts each code and its image into it.
        handler = new EmoticonHandler(input, context);
        imageGetter = new EmojiImageGetter(input);
        adapter = new StickerGridviewImageAdapter(context, EmoticonUtils.getEmojis(), this);
    }

    /** Shows the keyboard in the layout, or hides it when it shows there already. */
    public void showKeyboard(RelativeLayout layout) {
        adapter.showIn(layout);
    }

    @Override
    public void getClickedSticker(int position) {
        // The position gives a drawable id, and its resource entry name is the name used in the
        // code.
        String name = context.getResources().getResourceEntryName(EmoticonUtils.getEmojis().get(position));
        // The image comes from the getter, sized to the field's line height; it is null if the
        // name is not in the mappings.
        handler.insert(":" + name + ":", imageGetter.getDrawable(name));
    }
}
