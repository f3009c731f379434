/*
 * Lists wallpapers as rows of a thumbnail and a title. list_row is inflated only when no recycled
 * view is given; otherwise the holder kept in the row's tag is reused.
 */
package com.solberix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.pojos.Wallpaper;

import java.util.List;

public class WallpaperAdpater extends ArrayAdapter<Wallpaper> {

	/**
	 * This single field is overwritten on each getView call, so it refers only to the row bound
	 * most recently.
	 */
	WallpaperViewHolder holder;

	public WallpaperAdpater(Context context, List<Wallpaper> value) {
		super(context, R.layout.list_row, value);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row, null);
			holder = new WallpaperViewHolder(this);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.icon);
			holder.label = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (WallpaperViewHolder) convertView.getTag();
		}
		Wallpaper wallpaper = getItem(position);
		holder.label.setText(wallpaper.getTitle());
		// getImage supplies a drawable resource id, which setImageResource loads.
		holder.thumbnail.setImageResource(wallpaper.getImage());
		return convertView;
	}
}
