/*
 * Builds the cell views for a feed grid from a list of JSON items. For each FeedStreamJSONObject,
 * the fragment's onDisplayExternalBehavior decides whether the slot shows an ad. Ad slots take
 * their view from the fragment's getAdView. Other slots get a FeedStreamGridViewCell, whose
 * layout, playlist registration and impression report run in a posted task after getView returns.
 * The activity must be a MainActivity, because the playing-item (PIN) state is read from it.
 */
package com.miravo.clip.library.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.library.utility.General;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

public class FeedGridViewAdapter extends ArrayAdapter<JSONObject> {
	
	/**
	 * Serves as the Context for every new view, and is cast to MainActivity for the PIN calls.
	 */
	private FragmentActivity mActivity = null;
	/**
	 * Decides which items are ads, supplies the ad views and receives impressions and clicks.
	 */
	private FeedFragment mFragment = null;
	
	public FeedGridViewAdapter(FragmentActivity activity, int resource, FeedFragment fragment) {
		super(activity, resource);
		try{General.Log.v();}catch(Exception e){}
		
    	this.mActivity = activity;
    	this.mFragment = fragment;
    }
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		try{General.Log.v(String.format("Position: %d", position));}catch(Exception e){}
		
        final JSONObject _tmpObject = super.getItem(position);
        if (_tmpObject instanceof FeedStreamJSONObject) {
        	final String clipID = General.getText(_tmpObject, "clip-id");
        	
        	// Ad slots never reuse convertView: each call takes the view from the fragment, and
        	// when no ad is ready an empty RelativeLayout holds the slot.
        	if (this.mFragment.onDisplayExternalBehavior(_tmpObject)) {
        		View _adView = this.mFragment.getAdView(clipID);
        		
        		if (_adView == null) {
        			convertView = new RelativeLayout(this.mActivity);
        		}
        		else if (_adView instanceof PublisherAdView) {
        			convertView = _adView;
        		}
        		else if (_adView instanceof MoPubView) {
        			convertView = new LinearLayout(this.mActivity);
        			((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
        			
        			// A view can have only one parent. A MoPubView still attached to an earlier
        			// wrapper is detached first, or addView would throw.
        			if ((_adView).getParent() != null) {
        				((ViewGroup)(_adView).getParent()).removeView(_adView);
        			}
        			
        			((LinearLayout)convertView).addView(_adView);
        		}
        		else {
        			// Any other ad view is treated as a native layout that must contain title and
        			// sub_title TextViews. Selecting them lets their text marquee if their layout
        			// asks for it.
        			TextView _headline = (TextView) _adView.findViewById(R.id.title);
        	        TextView _bodytext = (TextView) _adView.findViewById(R.id.sub_title);
        	        
        	        _headline.setSelected(true);
        	        _bodytext.setSelected(true);
        	        
        	        convertView = _adView;
        		}
				
				// The impression is reported on a later pass of this thread's looper, with a
				// 1-based position, so item 0 is reported as 1.
				new Handler().post(new Runnable(){public void run() {
					FeedGridViewAdapter.this.mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) _tmpObject, (position + 1));
				}});
        	
        	}
        	else {
	        	// A recycled view is reused only if it is already a grid cell and no PIN session
	        	// is running. While isPINStarted() is true, every regular slot gets a fresh cell.
	        	if (convertView == null 
	        		|| 
	        		!(convertView instanceof FeedStreamGridViewCell)
	        		|| 
	        		((MainActivity)this.mActivity).isPINStarted()
	        		) {
	        		convertView = new FeedStreamGridViewCell(this.mActivity, this, this.mFragment);
	            }
	        	
	        	final View view = convertView;
	        	
	        	// Binding is deferred: the cell is returned empty and filled on a later looper
	        	// pass, using the item and position captured here.
	        	new Handler().post(new Runnable(){public void run() {
					String _type = General.getText(_tmpObject, "clip-type-text", null);
					String _uniqueID = ((MainActivity)FeedGridViewAdapter.this.mActivity).getPINUniqueID();
					
					String _uid = General.getText(_tmpObject, "audio-segment-filename"); 
			    	if ( TextUtils.isEmpty(_uid)) {
			    		_uid = clipID;
			    	}
					// The item is the playing one when its key matches the activity's PIN unique
					// ID. The key is audio-segment-filename, or clip-id when that is empty.
					// Example: empty filename, clip-id "c7" and PIN ID "c7" give true. A null on
					// either side gives false.
					boolean _inPlaylist = ( _uid == null  || _uniqueID == null || !_uid.equals(_uniqueID))?false:true;
					
	        		((FeedStreamGridViewCell) view).setLayout((FeedStreamJSONObject) _tmpObject, (position + 1), _inPlaylist);
	        		
	        		if (_inPlaylist) {
	        			FeedStreamGridViewCell _cell = (FeedStreamGridViewCell) view;
	        			
	        			((MainActivity)FeedGridViewAdapter.this.mActivity).registerPINCell(mFragment, _cell, _cell.getUniqueID(), _cell.getClipID(), _cell.getPlaylistID(), _type);
		        	}
					
					FeedGridViewAdapter.this.mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) _tmpObject, (position + 1));
				}});
        	}
        }
        
        return convertView;
    }
}
