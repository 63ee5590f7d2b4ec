/*
 * Turns a list of JSON feed rows into FeedFeaturedCell views for a list widget. getView reuses the
 * recycled view when it is already a FeedFeaturedCell and otherwise builds a new one from the
 * activity. It then lays the cell out from the item at that position. Every item must be a
 * FeedFeaturedJSONObject, or the cast fails.
 */
package com.miravo.clip.library.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Featured rows of the classic feed, one FeedFeaturedCell each; the fragment handles their clicks
 * and impressions.
 */
public class FeedFeaturedViewAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * The cells are built from this activity and not from the adapter's context.
	 */
	private FragmentActivity mActivity = null;

	public FeedFeaturedViewAdapter(FragmentActivity activity, int resource, FeedFragment fragment) {
		super(activity, resource);
		// A logging failure is swallowed so that it never stops construction.
		try{General.Log.v();}catch(Exception e){}

		this.mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{General.Log.v(String.format("Position: %d", position));}catch(Exception e){}

		// A null convertView, or a recycled view of another type, fails the instanceof check and
		// gets a fresh cell.
		if (!(convertView instanceof FeedFeaturedCell)) {
			convertView = new FeedFeaturedCell(this.mActivity);
		}
		((FeedFeaturedCell) convertView).setLayout((FeedFeaturedJSONObject) super.getItem(position));

		return convertView;
	}
}
