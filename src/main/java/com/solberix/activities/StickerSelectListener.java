/*
 * Turns a tap on a sticker grid cell into a sent sticker: the sticker keyboard resolves the
 * position to a message, which the activity then sends.
 */
package com.solberix.activities;

import com.solberix.sticker.adapter.StickerGridviewImageAdapter.StickerClickInterface;

class StickerSelectListener implements
        StickerClickInterface {

    final SingleChatActivity activity;


    StickerSelectListener(SingleChatActivity activity) {

        this.activity = activity;
    }

    @Override
    public void getClickedSticker(int position) {
        final String message = activity.stickerKeyboard.getClickedSticker(position);
        activity.sendSticker(message);

    }
}
