/*
 * Builds one list row per feed item. Items the fragment flags as ads take the fragment's ad view,
 * wrapped or padded by its type, or an empty RelativeLayout when none is ready. Other items are
 * drawn in an audio cell or a standard cell, chosen by clip-type-text. That cell is filled before
 * getView returns and, when the item is the one playing, registered with the activity. Each feed
 * item reports an impression on a later looper pass with its 1-based position, and the activity
 * must be a MainActivity for the PIN calls.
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
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.utility.General;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

public class FeedListViewAdapter extends ArrayAdapter<JSONObject> {
	
	private FragmentActivity mActivity = null;
	private FeedFragment mFragment = null;
	
	public FeedListViewAdapter(FragmentActivity activity, int resource, FeedFragment fragment) {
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
        	
        	// Ad rows never reuse convertView; each call takes the view from the fragment again.
        	if (this.mFragment.onDisplayExternalBehavior(_tmpObject)) {
        		View _adView = this.mFragment.getAdView(clipID);
        		
        		if (_adView == null) {
        			convertView = new RelativeLayout(this.mActivity);
        		}
        		else if (_adView instanceof PublisherAdView) {
        			// The PublisherAdView itself becomes the row, padded 20 px above and below on
        			// the ad view.
        			_adView.setPadding(0, 20, 0, 20);
        			convertView = _adView;
        		}
        		else if (_adView instanceof MoPubView) {
        			convertView = new LinearLayout(this.mActivity);
        			((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
        			
        			// A view can have only one parent, so a MoPubView still held by an earlier
        			// wrapper is detached before addView.
        			if ((_adView).getParent() != null) {
        				((ViewGroup)(_adView).getParent()).removeView(_adView);
        			}
        			
        			((LinearLayout)convertView).addView(_adView);
        		}
        		else {
        			// Any other ad view must contain title and sub_title TextViews. Selecting them
        			// lets the text marquee if the layout enables it.
        			TextView _headline = (TextView) _adView.findViewById(R.id.title);
        	        TextView _bodytext = (TextView) _adView.findViewById(R.id.sub_title);
        	        
        	        _headline.setSelected(true);
        	        _bodytext.setSelected(true);
        	        
        	        convertView = _adView;
        		}
				
				new Handler().post(new Runnable(){public void run() {
					FeedListViewAdapter.this.mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) _tmpObject, (position + 1));
				}});
        	
        	}
        	else {
        	
	        	String _type = General.getText(_tmpObject, "clip-type-text", null);
	        	// Audio rows cover clip-type-text "audio_segment" and "podcast"; a missing type
	        	// counts as not audio.
	        	boolean _isAudio = (_type == null || (!_type.equals("audio_segment") && !_type.equals("podcast"))) ? false : true;
				
	        	String _uniqueID = ((MainActivity)this.mActivity).getPINUniqueID();
				
				String _uid = General.getText(_tmpObject, "audio-segment-filename"); 
		    	if ( TextUtils.isEmpty(_uid)) {
		    		_uid = clipID;
		    	}
				// The key is audio-segment-filename, or clip-id when that is empty. It must equal
				// the activity's PIN unique ID, and a null on either side gives false. Example:
				// filename "a1" and PIN ID "a1" give true, even if clip-id differs.
				boolean _inPlaylist = ( _uid == null  || _uniqueID == null || !_uid.equals(_uniqueID))?false:true;
				
				
	        	// A recycled view is kept only when it is the cell class this item needs and no
	        	// PIN session is running. For example, an audio item handed a
	        	// FeedStreamListViewCell gets a new FeedStreamAudioListViewCell.
	        	if (convertView == null 
					|| 
					(_isAudio && !(convertView instanceof FeedStreamAudioListViewCell)) 
					|| 
					(!_isAudio && !(convertView instanceof FeedStreamListViewCell))
					|| 
					((MainActivity)this.mActivity).isPINStarted()
					) {
	        		
					if (_isAudio) {
		        		convertView = new FeedStreamAudioListViewCell(this.mActivity, this, this.mFragment);
					}
					else {
						convertView = new FeedStreamListViewCell(this.mActivity, this, this.mFragment);
					}
	            }
	        	
	        	// The cell is filled synchronously, before the row is returned, so the list never
	        	// shows it unbound.
	        	if (_isAudio) {
	        		((FeedStreamAudioListViewCell) convertView).setLayout((FeedStreamJSONObject) _tmpObject, (position + 1), _inPlaylist);
	        	}
	        	else {
	        		((FeedStreamListViewCell) convertView).setLayout((FeedStreamJSONObject) _tmpObject, (position + 1), _inPlaylist);
	        	}
	        	
	        	if (_inPlaylist) {
	        		
		        	if (_isAudio) {
		        		// Audio cells are registered with a null playlist ID, while standard cells
		        		// pass their own.
		        		FeedStreamAudioListViewCell _cell = (FeedStreamAudioListViewCell) convertView;
		        		
		        		((MainActivity)this.mActivity).registerPINCell(mFragment, _cell, _cell.getUniqueID(), _cell.getClipID(), null, _type);
		        	}
		        	else {
		        		FeedStreamListViewCell _cell = (FeedStreamListViewCell) convertView;
		        		
		        		((MainActivity)this.mActivity).registerPINCell(mFragment, _cell, _cell.getUniqueID(), _cell.getClipID(), _cell.getPlaylistID(), _type);
		        	}
	        	}
				
				// Only the impression is deferred to a later looper pass; it carries the 1-based
				// position.
				new Handler().post(new Runnable(){public void run() {
					FeedListViewAdapter.this.mFragment.collectFeedImpression(clipID, (FeedStreamJSONObject) _tmpObject, (position + 1));
				}});
			}
		}
        
        return convertView;
    }
	
}
