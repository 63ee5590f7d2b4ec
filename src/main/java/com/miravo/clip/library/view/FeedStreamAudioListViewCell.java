package com.miravo.clip.library.view;

import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.library.utility.General;

/**
 * A row of the classic feed list for an audio segment or podcast.
 */
public class FeedStreamAudioListViewCell extends BaseCell {

	public FeedStreamAudioListViewCell(FragmentActivity activity, ArrayAdapter<?> adapter, FeedFragment fragment) {
		// List row layout, with images downloaded at 160 by 160.
		super(activity, fragment, R.layout.feed_cell_list, 160);
		try{General.Log.v();}catch(Exception e){}
	}
}
