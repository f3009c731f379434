/*
 * Binds one grid cell's position when the cell is bound and forwards it to the click interface on
 * each tap.
 */
package com.solberix.sticker.adapter;

import android.view.View;

/**
 * Hands the tapped cell's position to the grid's StickerClickInterface.
 */
class StickerCellClickListener implements View.OnClickListener {

    private final StickerGridviewImageAdapter.StickerClickInterface listener;
    /**
     * getView makes a new listener each time it binds a view, so the position always matches the
     * cell shown.
     */
    private final int position;

    StickerCellClickListener(StickerGridviewImageAdapter.StickerClickInterface listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        listener.getClickedSticker(position);
    }
}
