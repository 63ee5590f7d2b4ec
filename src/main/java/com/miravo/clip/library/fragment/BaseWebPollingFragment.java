package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.miravo.audio.library.service.WebPollingService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipMaterializeModelAdapter;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.adapter.ImpressionModelAdapter;
import com.miravo.library.adapter.NowPlayingThumbsModelAdapter;
import com.miravo.library.adapter.StreamPollModelAdapter;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What every screen of MainActivity stands on: the server requests, the station JSON of the feed
 * family answers, the clip stream poll, and the network, preference and expiry monitoring.
 */
public class BaseWebPollingFragment extends Fragment {

	// Station objects of every feed family answer, by feed code (JSON object text).
	private static final String STATIONS = "BaseWebPollingFragment.STATIONS";
	// Materialized clips by stunt clip id (JSON object text): the cache behind MainActivity.doesClipExist and bookmarks.
	private static final String CLIP_CACHE = "BaseWebPollingFragment.CLIP_CACHE";
	/**
	 * 15000 ms, so one poll every 15 seconds.
	 */
	private static final long POLL_INTERVAL = 15000;
	// A clip with more time than this left fades over this time before it ends.
	private static final long EXPIRING_SOON = 5000;

	/**
	 * Posted tasks run on the main thread, whichever thread posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// Kept past onDetach: the feed's delayed tasks still reach the activity after the screen has gone.
	private MainActivity mMainActivity = null;
	private BroadcastReceiver mNetworkReceiver = null;
	private boolean mNetworkConnected = false;
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = null;
	private Runnable mExpiry = null;
	private IClipStreamModelCallback mPollCallback = null;
	private final StreamPollModelAdapter mPoller = new StreamPollModelAdapter(POLL_INTERVAL, codes -> onFeedExpired(codes));

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try { General.Log.v(); } catch (Exception e) { }
		// This cast throws if the fragment is attached to any activity other than MainActivity.
		mMainActivity = (MainActivity) activity;
	}

	public MainActivity getMainActivity() {
		try { General.Log.v(); } catch (Exception e) { }
		return mMainActivity;
	}

	public ActionBar getActionbar() {
		try { General.Log.v(); } catch (Exception e) { }
		return mMainActivity.getActionBar();
	}

	/** True when the fragment handled back itself. */
	public boolean onBackPressed(boolean keyDown) {
		try { General.Log.v(); } catch (Exception e) { }
		return false;
	}

	/** The fragment came to the screen (MainActivity calls it when it shows the fragment again). */
	public void onEnable() {
		try { General.Log.v(); } catch (Exception e) { }
	}

	/** The fragment left the screen. */
	public void onDisable() {
		try { General.Log.v(); } catch (Exception e) { }
	}

	@Override
	public void onDestroyView() {
		try { General.Log.v(); } catch (Exception e) { }
		// A removed fragment (or a finished activity) leaves the screen without MainActivity saying so.
		onDisable();
		super.onDestroyView();
	}

	// #region Audio player bar

	public void audioPlayerBarVisibilityChanged() {
		try { General.Log.v(); } catch (Exception e) { }
	}

	public boolean canShowAudioPlayerBar() {
		try { General.Log.v(); } catch (Exception e) { }
		return true;
	}

	public void restoreAudioPlayerBar() {
		try { General.Log.v(); } catch (Exception e) { }
		if (canShowAudioPlayerBar()) {
			getMainActivity().showAudioPlayerBarFragment();
		}
	}

	public void hideAudioPlayerBar() {
		try { General.Log.v(); } catch (Exception e) { }
		getMainActivity().hideAudioPlayerBarFragment();
	}

	// #endregion

	/** The plain action bar of a screen: home, title and up; the feed replaces it with its own. */
	protected void configureActionBar() {
		try { General.Log.v(); } catch (Exception e) { }
		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
	}

	protected void configureNavigationMenu() {
		try { General.Log.v(); } catch (Exception e) { }
	}

	/** Shows the failure with a retry that calls retry. */
	protected void onGeneralException(Exception e, final View.OnClickListener retry) {
		try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		// An answer can fail after the screen has gone: there is no one to show it to.
		if (!isAdded()) return;
		getMainActivity().onGeneralErrorDialog(getString(R.string.main_error_title), getString(R.string.main_error_message), retry);
	}

	// #region Network and preference monitoring

	protected void startMonitoringNetworkConnectivity() {
		try { General.Log.v(); } catch (Exception e) { }
		// Makes starting repeatable: there is never more than one receiver.
		if (mNetworkReceiver == null) {
			// Only changes are delivered: the sticky broadcast on registering repeats the present state.
			mNetworkConnected = LocalModel.isNetworkConnected();
			mNetworkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean connected = LocalModel.isNetworkConnected();
					// A broadcast that does not change the state is ignored.
					if (connected != mNetworkConnected) {
						mNetworkConnected = connected;
						if (connected) onNetworkAvailable();
						else onNetworkUnvailable();
					}
				}
			};
			// The fragment must be attached here and when stopping, and the same activity has to
			// unregister the receiver.
			getActivity().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	protected void stopMonitoringNetworkConnectivity() {
		try { General.Log.v(); } catch (Exception e) { }
		if (mNetworkReceiver != null) {
			getActivity().unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
	}

	protected void onNetworkAvailable() {
		try { General.Log.v(); } catch (Exception e) { }
	}

	protected void onNetworkUnvailable() {
		try { General.Log.v(); } catch (Exception e) { }
	}

	protected void startMonitoringAppPreferences() {
		try { General.Log.v(); } catch (Exception e) { }
		if (mPreferenceListener == null) {
			mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
					// A null key (preferences cleared, on newer Android) is not passed on.
					if (key != null) {
						// A removed key gives null. Other values arrive as text, e.g. true as
						// "true" and 5 as "5".
						Object value = preferences.getAll().get(key);
						onAppPreferencesChanged(key, (value == null) ? null : String.valueOf(value));
					}
				}
			};
			// SharedPreferences does not hold a strong reference to the listener, so the field
			// keeps it alive.
			PreferenceManager.getDefaultSharedPreferences(LocalModel.getContext()).registerOnSharedPreferenceChangeListener(mPreferenceListener);
		}
	}

	protected void stopMonitoringAppPreferences() {
		try { General.Log.v(); } catch (Exception e) { }
		if (mPreferenceListener != null) {
			PreferenceManager.getDefaultSharedPreferences(LocalModel.getContext()).unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
			mPreferenceListener = null;
		}
	}

	protected void onAppPreferencesChanged(String key, String value) {
		try { General.Log.v(key); } catch (Exception e) { }
	}

	// #endregion

	// #region Expiry and polling

	/**
	 * Follows the clip's "remaining" seconds: with more than EXPIRING_SOON left, onFeedExpiringSoon
	 * comes that long before the end (with that time to fade over), otherwise onFeedExpired at the end.
	 */
	public void startMonitoringExpiringSoon(JSONObject station, JSONObject clip) {
		try { General.Log.v(); } catch (Exception e) { }
		// Only one expiry timer is pending at a time.
		stopMonitoringExpiringSoon();
		final String code = General.getText(station, "feed_code");
		final long remaining;
		try {
			// Seconds to milliseconds: "12" gives 12000. With a missing or non-numeric value
			// nothing is monitored, and the earlier timer is already stopped.
			remaining = Long.parseLong(General.getText(clip, "remaining", null)) * 1000;
		} catch (Exception e) {
			return;
		}
		// With 12 s left, onFeedExpiringSoon comes after 7000 ms with 5000 ms to fade. With 3 s
		// left, onFeedExpired comes after 3000 ms. A negative value fires at once.
		if (remaining > EXPIRING_SOON) {
			// This path never calls onFeedExpired from here. The subclass must end the clip
			// itself.
			mExpiry = () -> onFeedExpiringSoon(0, EXPIRING_SOON);
			mHandler.postDelayed(mExpiry, remaining - EXPIRING_SOON);
		} else {
			mExpiry = () -> onFeedExpired(new String[] { code });
			mHandler.postDelayed(mExpiry, Math.max(0, remaining));
		}
	}

	public void stopMonitoringExpiringSoon() {
		try { General.Log.v(); } catch (Exception e) { }
		if (mExpiry != null) {
			// removeCallbacks matches by instance, so mExpiry must hold the exact runnable that
			// was posted.
			mHandler.removeCallbacks(mExpiry);
			mExpiry = null;
		}
	}

	protected void onFeedExpiringSoon(int flag, Long difference) {
		try { General.Log.v(); } catch (Exception e) { }
	}

	protected void onFeedExpired(String[] expiredStations) {
		try { General.Log.v(); } catch (Exception e) { }
	}

	/** Polls feedCodes (comma separated) every POLL_INTERVAL; feeds the poll names as expired go to onFeedExpired. */
	public void startPollingClipStream(IClipStreamModelCallback callback, String feedCodes) {
		try { General.Log.v(feedCodes); } catch (Exception e) { }
		// Only one poll runs per fragment: whatever poll is running stops first.
		stopPollingClipStream(mPollCallback);
		// The callback is stored as the owner of the poll. Only the same instance can stop it.
		mPollCallback = callback;
		mPoller.poll(url(R.string.mobileStreamPollQuery), feedCodes);
	}

	public void stopPollingClipStream(IClipStreamModelCallback callback) {
		try { General.Log.v(); } catch (Exception e) { }
		// A null callback, or one that did not start the poll, leaves the poll running.
		if (callback != null && callback == mPollCallback) {
			mPoller.poll(null, null);
			mPollCallback = null;
		}
	}

	// #endregion

	// #region Requests

	private static String url(int query) {
		Context context = LocalModel.getContext();
		return WebPollingService.resolveMAMSAppContentHost(context, context.getString(query));
	}

	/** The feed family of the feed on screen (and, when withStreaming, of the station streaming); its stations are kept. */
	public void getFeedFamily(final IFeedModelCallback callback, boolean withStreaming) {
		try { General.Log.v(); } catch (Exception e) { }
		String codes = LocalModel.getFeedStationCode();
		String streaming = LibraryFragment.getCurrentStreamingStationCode();
		// With feed "A" and streaming "B" the codes are "A,B". When streaming is "A" or null, only
		// "A" is sent.
		if (withStreaming && streaming != null && !streaming.equals(codes)) {
			codes = codes + "," + streaming;
		}
		Context context = LocalModel.getContext();
		new FeedModelAdapter(new IFeedModelCallback() {
			@Override
			public void onFeedResult(String result) {
				// Stations are saved before the caller hears back, so resolve calls made in
				// onFeedResult already find them.
				cacheStations(result);
				callback.onFeedResult(result);
			}

			@Override
			public void onFeedException(Exception e) {
				callback.onFeedException(e);
			}
		}).get(WebPollingService.resolveMAMSURL(context, context.getString(R.string.feedFamilyDetailQuery)), codes);
	}

	/**
	 * Merges into the saved stations: a station replaces the one with the same feed code, and
	 * others stay. An answer that fails to parse leaves the saved stations unchanged.
	 */
	private static void cacheStations(String feedFamily) {
		try { General.Log.v(); } catch (Exception e) { }
		try {
			JSONObject stations = stations();
			JSONArray family = new JSONArray(feedFamily);
			for (int i = 0; i < family.length(); i++) {
				JSONObject station = family.getJSONObject(i);
				stations.put(General.getText(station, "feed_code"), station);
			}
			LocalModel.setSharedPreference(STATIONS, stations.toString());
		} catch (Exception e) {
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
	}

	private static JSONObject stations() {
		try {
			// A missing or unreadable preference gives an empty object. Each call parses a new
			// copy, so changes persist only when written back.
			return new JSONObject(LocalModel.getSharedPreference(STATIONS, "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public void getClipStream(IClipStreamModelCallback callback, String feedCode, String secondFeedCode, String onlyNowPlaying, String streaming) {
		try { General.Log.v(feedCode); } catch (Exception e) { }
		new ClipStreamModelAdapter(callback).get(url(R.string.mobileStreamQuery), feedCode, secondFeedCode, onlyNowPlaying, streaming);
	}

	/** Materializes clipId with its entourage (comma separated); with retrieveCached, a clip materialized before is answered from the cache. */
	public void clipMaterialize(IClipMaterializeModelPostCallback callback, boolean retrieveCached, String clipId, String entourageIds,
								String stationCode, String customURL, String section, String position) {
		try { General.Log.v(clipId); } catch (Exception e) { }
		// The cache is read only when retrieveCached is set and the callback confirms the clip. A
		// cached answer is delivered before this method returns, on the caller's thread.
		JSONArray cached = (retrieveCached && callback.onClipMaterializedExists(clipId)) ? getClipCache().optJSONArray(clipId) : null;
		if (cached != null) {
			callback.onClipMaterializePostResult(clipId, entourageIds, cached, section, position);
		} else {
			new ClipMaterializeModelAdapter(callback).get(url(R.string.clipMaterializeQuery), clipId, entourageIds, stationCode, customURL, section, position);
		}
	}

	public void nowPlayingThumbs(INowPlayingThumbsModelPostCallback callback, String clipId, String stationCode, String thumbState) {
		try { General.Log.v(thumbState); } catch (Exception e) { }
		new NowPlayingThumbsModelAdapter(callback).get(url(R.string.nowPlayingThumbsQuery), clipId, stationCode, thumbState);
	}

	public void cacheMaterializedClips(String stuntClipID, String entourageIDs, JSONArray clips) {
		try { General.Log.v(stuntClipID); } catch (Exception e) { }
		try {
			// The whole cache is rewritten, and a repeated stunt clip id replaces the earlier
			// entry.
			JSONObject cache = getClipCache().put(stuntClipID, clips);
			LocalModel.setSharedPreference(CLIP_CACHE, cache.toString());
		} catch (Exception e) {
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
		// Runs even when saving failed.
		getMainActivity().refreshClipCache();
	}

	public static JSONObject getClipCache() {
		try {
			return new JSONObject(LocalModel.getSharedPreference(CLIP_CACHE, "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** Calls the clip's impression URLs off the main thread (the provider is not sent). */
	public void recordFeedImpression(Resources resources, String clipId, String provider, String callURLs, String section, int position) {
		try { General.Log.v(clipId); } catch (Exception e) { }
		// resources, clipId and provider are not sent; only the URLs, section and position are.
		new ImpressionModelAdapter().get(callURLs, section, String.valueOf(position));
	}

	// #endregion

	// #region Stations

	public JSONObject resolveCurrentStationJSON() {
		return resolveCurrentStationJSON(LocalModel.getFeedStationCode());
	}

	public JSONObject resolveCurrentStationJSON(String code) {
		try { General.Log.v(code); } catch (Exception e) { }
		// A null code, or one not in the saved stations, gives null.
		return (code == null) ? null : stations().optJSONObject(code);
	}

	public String resolveCurrentStationName() {
		return General.getText(resolveCurrentStationJSON(), "name");
	}

	public String resolveCurrentStreamingStationName() {
		return General.getText(resolveCurrentStreamingStationJSON(), "name");
	}

	public JSONObject resolveCurrentStreamingStationJSON() {
		return resolveCurrentStationJSON(LibraryFragment.resolveCurrentStreamingStationCode());
	}

	public JSONObject resolvePrimaryStreamingStationJSON() {
		return resolveCurrentStationJSON(LocalModel.getPrimaryStreamingStationCode());
	}

	public JSONObject resolveSecondaryStreamingStationJSON() {
		return resolveCurrentStationJSON(LocalModel.getSecondaryStreamingStationCode());
	}

	/**
	 * Sets the primary and secondary streaming stations from the feed's family once it is known:
	 * its child stream feeds with a stream, else the feed itself when it has one.
	 */
	public boolean resolveFeedHasMultipleStreams() {
		try { General.Log.v(); } catch (Exception e) { }
		String code = LocalModel.getFeedStationCode();
		JSONObject stations = stations();
		JSONObject feed = (code == null) ? null : stations.optJSONObject(code);
		if (feed != null) {
			List<String> streams = new ArrayList<String>();
			for (Iterator<String> keys = stations.keys(); keys.hasNext(); ) {
				JSONObject station = stations.optJSONObject(keys.next());
				// code is not null here, because feed was found by it.
				if (code.equals(General.getText(station, "parent_feed")) && !TextUtils.isEmpty(General.getText(station, "stream_url"))) {
					streams.add(General.getText(station, "feed_code"));
				}
			}
			// The feed's own stream counts only when no child feed has one.
			if (streams.isEmpty() && !TextUtils.isEmpty(General.getText(feed, "stream_url"))) {
				streams.add(code);
			}
			// With children B and C, B becomes primary and C secondary. With none, a streaming
			// feed A is primary and there is no secondary. Any third stream is dropped.
			LocalModel.setPrimaryStreamingStationCode(streams.size() > 0 ? streams.get(0) : null);
			LocalModel.setSecondaryStreamingStationCode(streams.size() > 1 ? streams.get(1) : null);
		}
		// When the feed is not saved yet, the codes stay as before and the result reflects that
		// earlier setting.
		return LocalModel.getSecondaryStreamingStationCode() != null;
	}

	public boolean isSongType(JSONObject clip) {
		return "song".equals(General.getText(clip, "clip-type-text"));
	}

	// #endregion

	// #region PIN (a song clip of the feed playing), for the feed to override

	/** The PIN clip lastUniqueID ended. */
	public void autoPlayPreviousFeedPIN(String lastUniqueID) {
		try { General.Log.v(lastUniqueID); } catch (Exception e) { }
	}

	public void setAudioProgress(String uniqueID, String elapsed, int duration, int progress, String remaining) {
		try { General.Log.v(uniqueID); } catch (Exception e) { }
	}

	// #endregion
}
