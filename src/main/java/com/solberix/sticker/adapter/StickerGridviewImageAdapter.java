/*
 * Owns a GridView that it feeds with itself, showing each drawable id as a square ImageView of 48
 * dp. showIn toggles that one grid in and out of a layout, first moving it from any earlier
 * parent. Each bound cell carries a StickerCellClickListener that reports its position.
 */
package com.solberix.sticker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * A grid of images (stickers, or the emoji of the smiley keyboard); a tap hands the cell's
 * position to the StickerClickInterface.
 */
public class StickerGridviewImageAdapter extends BaseAdapter {

    public interface StickerClickInterface {
        void getClickedSticker(int position);
    }

    private final Context context;
    private final List<Integer> images;
    private final StickerClickInterface listener;
    private final GridView grid;

    public StickerGridviewImageAdapter(Context context, List<Integer> images, StickerClickInterface listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
        grid = new GridView(context);
        // AUTO_FIT with a fixed column width fits as many 48 dp columns as the width allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size());
        grid.setAdapter(this);
    }

    private int size() {
        // Converts dp to pixels as 48 times the density, truncated: density 3.0 gives 144 px.
        return (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the grid as the layout's content, or hides the layout when the grid shows there. */
    public void showIn(RelativeLayout layout) {
        // Decided before anything is removed: shown means the layout is visible and already holds
        // this grid.
        boolean shown = layout.getVisibility() == View.VISIBLE && grid.getParent() == layout;
        // A view can have only one parent, so the grid leaves its current one before it can be
        // added anywhere.
        if (grid.getParent() != null) {
            ((ViewGroup) grid.getParent()).removeView(grid);
        }
        // Clears any other content, so the grid is the layout's only child.
        layout.removeAllViews();
        if (shown) {
            // A second call on the same layout hides it and leaves it empty.
            layout.setVisibility(View.GONE);
        } else {
            layout.addView(grid, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Integer getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a passed ImageView; anything else gets a fresh one.
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        image.setLayoutParams(new GridView.LayoutParams(size(), size()));
        image.setImageResource(images.get(position));
        // Rebuilt on every bind because reused views move between positions.
        image.setOnClickListener(new StickerCellClickListener(listener, position));
        return image;
    }
}
