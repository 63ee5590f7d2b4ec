package com.miravo.clip.library.view;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.library.utility.General;

/**
 * A row of the tiled feed: the adapter adds two grid cells side by side, or one ad.
 */
public class FeedStreamListGridViewCell extends LinearLayout {

	public FeedStreamListGridViewCell(FragmentActivity activity, ArrayAdapter<?> adapter, FeedFragment fragment, String themeBGColor) {
		super(activity);
		try{General.Log.v();}catch(Exception e){}

		// Horizontal, so the cells the adapter adds sit side by side.
		setOrientation(LinearLayout.HORIZONTAL);
		// themeBGColor must be text that Color.parseColor accepts, or the constructor throws.
		setBackgroundColor(Color.parseColor(themeBGColor));
	}
}
