/*
 * Holds a wallpaper row's thumbnail and label views along with its WallpaperAdpater.
 */
package com.solberix.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class WallpaperViewHolder {
  final WallpaperAdpater adapter;

  WallpaperViewHolder(WallpaperAdpater adapter) {
    this.adapter = adapter;
  }

  ImageView thumbnail;
  TextView label;
}
