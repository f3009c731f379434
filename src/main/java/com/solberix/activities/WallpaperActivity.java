package com.solberix.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.adapters.WallpaperAdpater;
import com.solberix.pojos.Wallpaper;

import java.util.Arrays;

/**
 * Lists the wallpapers, opened from the settings; the one tapped shows behind the chats from then
 * on (saved as WALLPAPER, its drawable's name). The settings item of its options menu is consumed here
 * without any further action.
 */
public class WallpaperActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper);
		ListView list = (ListView) findViewById(R.id.listViewWallpapers);
		list.setAdapter(new WallpaperAdpater(this, Arrays.asList(new Wallpaper(getString(R.string.wallpaper_sky), R.drawable.wallpaper_sky),
				new Wallpaper(getString(R.string.wallpaper_meadow), R.drawable.wallpaper_meadow),
				new Wallpaper(getString(R.string.wallpaper_sand), R.drawable.wallpaper_sand))));
		list.setOnItemClickListener(new WallpaperClickListener(this));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Returning true marks the settings item as handled, so it never reaches the
			// superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
