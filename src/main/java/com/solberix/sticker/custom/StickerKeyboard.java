/*
 * Turns sticker drawables into message text and back. The list from getStickers, all sets joined
 * in a fixed order, drives both the grid and the lookups, so a grid position maps to the same
 * drawable in getClickedSticker. getSticker goes from a message back to a drawable and accepts
 * only names found in that list.
 */
package com.solberix.sticker.custom;

import android.content.Context;
import android.widget.RelativeLayout;

import com.solberix.sticker.adapter.StickerGridviewImageAdapter;
import com.solberix.sticker.mapping.StickerDrawableArrayListBear;
import com.solberix.sticker.mapping.StickerDrawableArrayListGeek;
import com.solberix.sticker.mapping.StickerDrawableArrayListGery;
import com.solberix.sticker.mapping.StickerDrawableArrayListHappyGhost;
import com.solberix.sticker.mapping.StickerDrawableArrayListLittleDyno;
import com.solberix.sticker.mapping.StickerDrawableArrayListMomon;
import com.solberix.sticker.mapping.StickerDrawableArrayListMonster;
import com.solberix.sticker.mapping.StickerDrawableArrayListPenguin;
import com.solberix.sticker.mapping.StickerDrawableArrayListPirate;
import com.solberix.sticker.mapping.StickerDrawableArrayListSkaterBoy;
import com.solberix.sticker.mapping.StickerDrawableArrayListVampire;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sticker keyboard: a grid of the stickers of all sets. A sticker travels as the message
 * "[sticker:NAME]", NAME its drawable's name, and shows as its image.
 */
public class StickerKeyboard {

    /**
     * The whole message must be one tag, such as "[sticker:bear_01]"; a tag with other text around
     * it does not match.
     */
    private static final Pattern STICKER = Pattern.compile("\\[sticker:([a-z0-9_]+)\\]");

    private final Context context;
    private final StickerGridviewImageAdapter adapter;

    public StickerKeyboard(Context context, StickerGridviewImageAdapter.StickerClickInterface listener) {
        this.context = context;
        adapter = new StickerGridviewImageAdapter(context, getStickers(), listener);
    }

    public static List<Integer> getStickers() {
        // A new list on each call, copied from the first set, so addAll never changes the sets'
        // own lists.
        List<Integer> stickers = new ArrayList<Integer>(StickerDrawableArrayListBear.stickerBear);
        stickers.addAll(StickerDrawableArrayListGeek.stickerGeek);
        stickers.addAll(StickerDrawableArrayListGery.stickerGery);
        stickers.addAll(StickerDrawableArrayListHappyGhost.stickerHappyGhost);
        stickers.addAll(StickerDrawableArrayListLittleDyno.stickerLittleDyno);
        stickers.addAll(StickerDrawableArrayListMomon.stickerMomon);
        stickers.addAll(StickerDrawableArrayListMonster.stickerMonster);
        stickers.addAll(StickerDrawableArrayListPenguin.stickerPenguin);
        stickers.addAll(StickerDrawableArrayListPirate.stickerPirate);
        stickers.addAll(StickerDrawableArrayListSkaterBoy.stickerSkaterBoy);
        stickers.addAll(StickerDrawableArrayListVampire.stickerVampire);
        // These lines fix the order, and grid positions depend on it: inserting a set shifts every
        // later position.
        return stickers;
    }

    /** Shows the keyboard in the layout, or hides it when it shows there already. */
    public void showKeyboard(RelativeLayout layout) {
        adapter.showIn(layout);
    }

    /** The message that sends the sticker at the grid position. */
    public String getClickedSticker(int position) {
        // Rebuilds the full list to look up one position; position 0 is the first bear sticker and
        // gives "[sticker:" plus its entry name plus "]".
        return "[sticker:" + context.getResources().getResourceEntryName(getStickers().get(position)) + "]";
    }

    /** The drawable of the sticker the message sends, or 0 when it sends none. */
    public static int getSticker(Context context, String message) {
        // null is treated as the empty string, which never matches.
        Matcher matcher = STICKER.matcher(message == null ? "" : message);
        if (!matcher.matches()) {
            return 0;
        }
        // getIdentifier returns 0 when no drawable has that name.
        int id = context.getResources().getIdentifier(matcher.group(1), "drawable", context.getPackageName());
        // The name must belong to a sticker set, so a message naming any other drawable in the
        // package gives 0.
        return getStickers().contains(id) ? id : 0;
    }
}
