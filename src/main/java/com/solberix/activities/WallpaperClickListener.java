/*
 * Item handler of the wallpaper list: it reads the tapped Wallpaper's drawable id, saves that
 * drawable's entry name under WALLPAPER, and finishes the activity.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.AdapterView;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.pojos.Wallpaper;

/**
 * Keeps the tapped wallpaper (its drawable's name) as the one behind the chats and closes the list.
 */
class WallpaperClickListener implements AdapterView.OnItemClickListener {
    final WallpaperActivity activity;

    WallpaperClickListener(WallpaperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int image = ((Wallpaper) parent.getItemAtPosition(position)).getImage();
        // The name is saved instead of the numeric id because Android does not keep resource ids
        // stable between builds of an app.
        PreferenceHelper.save("WALLPAPER", activity.getResources().getResourceEntryName(image));
        activity.finish();
    }
}
