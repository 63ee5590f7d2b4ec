package com.miravo.clip.library.view;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.library.utility.General;

/**
 * A tile of the tiled feed; its title takes the station's theme colour.
 */
public class FeedStreamGridViewCell extends BaseCell {

	public FeedStreamGridViewCell(FragmentActivity activity, ArrayAdapter<?> adapter, FeedFragment fragment) {
		// Tile layout, with images downloaded at 320 by 320.
		super(activity, fragment, R.layout.feed_cell_grid, 320);
		try{General.Log.v();}catch(Exception e){}

		// The theme colour must be text that Color.parseColor accepts, or the constructor throws.
		this.mTitle.setTextColor(Color.parseColor(fragment.getThemeColor()));
	}
}
