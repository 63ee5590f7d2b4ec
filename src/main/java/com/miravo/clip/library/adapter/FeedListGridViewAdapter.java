/*
 * Lays out a feed as rows that hold either one ad or two regular items side by side. indexViewList
 * maps each row to the item shown first in it, and getCount reports the number of rows, so no rows
 * appear until notifyDataSetChanged has built that index. getView turns a row number into an item
 * index. It then builds an ad row through getAdView, or a row container filled with two
 * FeedStreamGridViewCell made by the private getView(int). For feed items a new view is built on
 * every call and convertView is discarded.
 */
package com.miravo.clip.library.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListGridViewCell;
import com.miravo.library.utility.General;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedListGridViewAdapter extends ArrayAdapter<JSONObject> {
	
	private FeedFragment mFragment = null;
	private FragmentActivity mActivity = null;
	/**
	 * Passed to every FeedStreamListGridViewCell this adapter creates.
	 */
	private String mThemeBGColor = null;
	
	/**
	 * Row index: entry r is the position of the first item shown in row r. It stays null until
	 * notifyDataSetChanged first runs.
	 */
	private ArrayList<Integer> mViewList = null; 
	
	public FeedListGridViewAdapter(FragmentActivity activity, int resource, FeedFragment fragment, String themeBGColor) {
		super(activity, resource);
		try{General.Log.v();}catch(Exception e){}
		
    	this.mActivity = activity;
    	this.mFragment = fragment;
    	
    	this.mThemeBGColor = themeBGColor;
    }
	
	@Override
	public int getCount() {
		try{General.Log.v();}catch(Exception e){}
		
		// ArrayAdapter's add and clear call notifyDataSetChanged when notify-on-change is on, so
		// the row count follows the items once that has happened.
		if (this.mViewList == null) {
			return 0;
		}
		
		return this.mViewList.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The row index is rebuilt before the base notification, so the list reads the new row
		// count when it is told to refresh.
		try{General.Log.v();}catch(Exception e){}
		
		this.indexViewList();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Walks the items once. _skip is true when the previous regular item opened a pair, so the
	 * next regular item joins that row and gets no entry. An ad always gets its own row and ends
	 * any open pair. Example: regular, regular, ad, regular gives [0, 2, 3]. Row 0 pairs items 0
	 * and 1, row 1 is the ad (item 2), and row 2 holds item 3 alone. Items that are not
	 * FeedStreamJSONObject get no entry and leave _skip unchanged.
	 */
	private void indexViewList() {
		try{General.Log.v();}catch(Exception e){}
		
		boolean _skip = false;
		
		this.mViewList = new ArrayList<Integer>();
		
		for (int position=0;position<super.getCount();position++) {
			final JSONObject _tmpObject = super.getItem(position);
	        if (_tmpObject instanceof FeedStreamJSONObject) {
	        	if (this.mFragment.onDisplayExternalBehavior(_tmpObject)) {
	        		this.mViewList.add(position);
	        		_skip = false;
	        	}
	        	else {
					if (!_skip) {
						this.mViewList.add(position);
						_skip = true;
					}
					else {
						_skip = false;
					}
				}
	        }
		}
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		try{General.Log.v(String.format("Position: %d", position));}catch(Exception e){}
		
		// position is a row number; the row index turns it into the item position used below and
		// in the 1-based impression.
		final int _position = this.mViewList.get(position);
        final JSONObject _tmpObject = super.getItem(_position);
        
        if (_tmpObject instanceof FeedStreamJSONObject) {
        	
        	if (this.mFragment.onDisplayExternalBehavior(_tmpObject)) {
	        	final String clipID = General.getText(_tmpObject, "clip-id");
	        	convertView = this.getAdView(clipID);
	        	
	        	// With no ad view from the fragment, an empty list-grid cell holds the ad row. The
	        	// impression is still posted.
	        	if (convertView == null) {
					convertView = new FeedStreamListGridViewCell(this.mActivity, this, this.mFragment, this.mThemeBGColor);
				}
	        	
	        	new Handler().post(new Runnable(){public void run() {
					FeedListGridViewAdapter.this.mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) _tmpObject, (_position + 1));
				}});
        	}
        	else {
	        	convertView = new FeedStreamListGridViewCell(this.mActivity, this, this.mFragment, this.mThemeBGColor);
	        	
	        	// Both halves get weight 0.5, so the row splits into two equal columns. The
	        	// padding leaves 10 px on each side of the split and 20 px below each cell.
	        	LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	_params.weight = 0.5f;
	        	
	        	// The left cell is this row's own item, and the right cell is the next item, which
	        	// indexViewList gave no row. Example: regular then ad puts item 0 on the left and,
	        	// since getView(1) returns null for the ad, an invisible placeholder on the right.
	        	View _leftCell = this.getView(_position);
	        	
	        	if (_leftCell != null) {
	        		_leftCell.setLayoutParams(_params);
		        	_leftCell.setPadding(0, 0, 10, 20);
		        	
		        	((FeedStreamListGridViewCell) convertView).addView(_leftCell);
		        	
		        	View _rightCell = this.getView((_position + 1));
		        	
		        	if (_rightCell == null) {
		        		// With no partner, an empty cell is added and made invisible, which keeps
		        		// the first cell at half width. It shows no item, so it posts no impression.
		        		_rightCell = new FeedStreamGridViewCell(this.mActivity, this, this.mFragment);
		        		_rightCell.setVisibility(View.INVISIBLE);
		        	}
		        	
		        	_rightCell.setLayoutParams(_params);
		        	_rightCell.setPadding(10, 0, 0, 20);
		        	
		        	((FeedStreamListGridViewCell) convertView).addView(_rightCell);
	        	}
	        	
        	}
        }
        
        return convertView;
    }
	
	/**
	 * Builds one regular grid cell for an item position. It returns null when the position is out
	 * of range, the item is not a FeedStreamJSONObject, or the fragment marks it as an ad. The
	 * cell is returned empty. A posted task then fills it, registers it if it is the playing item,
	 * sets its click handler and reports the impression, each with the 1-based position.
	 */
	private View getView(final int position) {
		try{General.Log.v();}catch(Exception e){}
		
		View convertView = null;
		
		// getCount() is overridden to count rows, so the base count is used to range-check the
		// item index; position + 1 <= count means position is valid.
		if (super.getCount() >= (position + 1)) {
			final JSONObject _tmpObject = super.getItem(position);
	        
	        if (_tmpObject instanceof FeedStreamJSONObject && !this.mFragment.onDisplayExternalBehavior(_tmpObject)) {
	        	final String clipID = General.getText(_tmpObject, "clip-id");
	        
	        	convertView = new FeedStreamGridViewCell(this.mActivity, this, this.mFragment);
	        	
	        	final View view = convertView;
	        	
	        	new Handler().post(new Runnable(){public void run() {
					String _type = General.getText(_tmpObject, "clip-type-text", null);
					String _uniqueID = ((MainActivity)FeedListGridViewAdapter.this.mActivity).getPINUniqueID();
					
					String _uid = General.getText(_tmpObject, "audio-segment-filename"); 
			    	if ( TextUtils.isEmpty(_uid)) {
			    		_uid = clipID;
			    	}
					// Playing when audio-segment-filename, or clip-id if that is empty, equals the
					// activity's PIN unique ID. A null on either side means not playing.
					boolean _inPlaylist = ( _uid == null  || _uniqueID == null || !_uid.equals(_uniqueID))?false:true;
					
	        		((FeedStreamGridViewCell) view).setLayout((FeedStreamJSONObject) _tmpObject, (position + 1), _inPlaylist);
	        		
	        		if (_inPlaylist) {
	        			FeedStreamGridViewCell _cell = (FeedStreamGridViewCell) view;
	        			
	        			((MainActivity)FeedListGridViewAdapter.this.mActivity).registerPINCell(mFragment, _cell, _cell.getUniqueID(), _cell.getClipID(), _cell.getPlaylistID(), _type);
		        	}
	        		
	        		// A click shows the cell's progress indicator, then hands the item, the cell
	        		// and the 1-based position to the fragment.
	        		view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try{General.Log.v();}catch(Exception e){}
							
							((FeedStreamGridViewCell) v).showProgress(true);
							mFragment.feedOnItemClick((FeedStreamJSONObject) _tmpObject, v, (position + 1));
						}
					});
					
					FeedListGridViewAdapter.this.mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) _tmpObject, (position + 1));
				}});
	        }
		}
        
        return convertView;
	}
	
	/**
	 * Wraps the fragment's ad view for an ad row, and returns null when the fragment has none.
	 * PublisherAdView goes in a vertical LinearLayout with 20 px above and below, and MoPubView in
	 * one with 20 px below. Any other view is treated as a native layout with title and sub_title
	 * TextViews and placed in a list-grid cell with 20 px below.
	 */
	private View getAdView(final String clipID) {
		try{General.Log.v();}catch(Exception e){}
		
		View convertView = null;
		
		View _adView = this.mFragment.getAdView(clipID);
		
		if (_adView != null) {
			if (_adView instanceof PublisherAdView) {
				convertView = new LinearLayout(this.mActivity);
	    		convertView.setPadding(0, 20, 0, 20);
				
				((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
    			// The fragment's ad view may still be attached to the row built for it earlier. A
    			// view can have only one parent, so it is detached before it is added here.
    			if ((_adView).getParent() != null) {
    				((ViewGroup)(_adView).getParent()).removeView(_adView);
    			}
    			
    			((LinearLayout)convertView).addView(_adView);
			}
			else if (_adView instanceof MoPubView) {
				convertView = new LinearLayout(this.mActivity);
	    		convertView.setPadding(0, 0, 0, 20);
				
				((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
    			if ((_adView).getParent() != null) {
    				((ViewGroup)(_adView).getParent()).removeView(_adView);
    			}
    			
    			((LinearLayout)convertView).addView(_adView);
			}
			else {
	        	TextView _headline = (TextView) _adView.findViewById(R.id.title);
		        TextView _bodytext = (TextView) _adView.findViewById(R.id.sub_title);
		        
		        _headline.setSelected(true);
		        _bodytext.setSelected(true);
		        
		        convertView = new FeedStreamListGridViewCell(this.mActivity, this, this.mFragment, this.mThemeBGColor);
	            convertView.setPadding(0, 0, 0, 20);
	            
				if ((_adView).getParent() != null) {
    				((ViewGroup)(_adView).getParent()).removeView(_adView);
    			}
				
				((FeedStreamListGridViewCell)convertView).addView(_adView);
			}
		}
		
		return convertView;
	}
}
