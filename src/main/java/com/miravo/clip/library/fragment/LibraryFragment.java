package com.miravo.clip.library.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.audio.library.service.WebPollingService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ImpressionModelAdapter;
import com.miravo.library.adapter.ModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.utility.StationFeedStartSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal app's first screen, "My stations": the favorite stations, each opening its feed over the list; and the
 * library screen's helpers that the feed screen uses: streaming station codes, clip streaming, impressions.
 */
public class LibraryFragment extends PlainListFragment {

	/**
	 * Kept parallel to the rows: entry i is the feed code of row i.
	 */
	private final List<String> mStationCodes = new ArrayList<String>();

	@Override
	protected void load() {
		try { General.Log.v(); } catch (Exception e) { }
		// Shows the title at once over an empty list until the favorites answer.
		setRows(getString(R.string.feed_more_my_stations), new ArrayList<String>());
		// Fetched as Android Auto's Favorites list fetches them, off the main thread.
		final Context context = getActivity().getApplicationContext();
		ModelAdapter.async(() -> WebPollingService.getFavoriteStationsSynchronously(context), this::onFavoriteStationsResult, null);
	}

	/** stations: null when the request failed; the favorites known before are shown then. */
	private void onFavoriteStationsResult(String stations) {
		try { General.Log.v(); } catch (Exception e) { }
		if (stations != null) {
			// Only an answer replaces the stored favorites, so a failed request shows the ones
			// stored before.
			LocalModel.setFavoriteStations(stations);
		}
		List<String> names = new ArrayList<String>();
		// Cleared together with the names rebuilt below, so a row position stays the index of its
		// code. On a parse error, both keep the stations read before it.
		mStationCodes.clear();
		try {
			JSONArray stationArray = new JSONArray(LocalModel.getFavoriteStations());
			for (int i = 0; i < stationArray.length(); i++) {
				JSONObject station = stationArray.getJSONObject(i);
				names.add(General.getText(station, "name"));
				mStationCodes.add(General.getText(station, "feed_code"));
			}
		} catch (Exception e) {
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
		setRows(getString(R.string.feed_more_my_stations), names);
	}

	@Override
	protected void onRowClick(int position) {
		try { General.Log.v(); } catch (Exception e) { }
		Bundle bundle = new Bundle();
		bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
		// position is an index into mStationCodes, because the rows were built from the same
		// array.
		bundle.putString("station", mStationCodes.get(position));
		getMainActivity().displayFeedFragment(bundle, true);
	}

	/** Plays a song clip of the feed (PIN) through AudioPlayerService; its unique id is the cells' (segment file, else clip id). */
	public static void clipStream(Resources resources, MainActivity mainActivity, String clipJSON, String clipId, String stationCode,
								  String section, String position) {
		try { General.Log.v(clipId); } catch (Exception e) { }
		try {
			JSONObject clip = new JSONObject(clipJSON);
			String url = General.getText(clip, "audio-segment-filename");
			mainActivity.startService(new Intent(mainActivity, AudioPlayerService.class).setAction(AudioPlayerService.ACTION_PLAY_CLIP)
					.putExtra(AudioPlayerService.EXTRA_URL, url).putExtra(AudioPlayerService.EXTRA_UNIQUE_ID, TextUtils.isEmpty(url) ? clipId : url));
		} catch (Exception e) {
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
	}

	/** For callers off the main thread: calls the clip's impression URLs. */
	public static void recordFeedImpression(String clipId, String callURLs, String section, int position) {
		try { General.Log.v(clipId); } catch (Exception e) { }
		// The call is synchronous, so it must not run on the main thread. The position is sent as
		// text.
		new ImpressionModelAdapter().getSynchronously(callURLs, section, String.valueOf(position));
	}

	/** The station AudioPlayerService streams. */
	public static String getCurrentStreamingStationCode() {
		// null when the service has stored no code.
		return LocalModel.getSharedPreference(AudioPlayerService.CURRENT_STREAMING_STATION_CODE, null);
	}

	/** The station the feed on screen streams: the stream chosen last (secondary or primary), else the feed itself. */
	public static String resolveCurrentStreamingStationCode() {
		String primary = LocalModel.getPrimaryStreamingStationCode();
		// Without a primary stream, the feed's own station is the answer.
		if (primary == null) {
			return LocalModel.getFeedStationCode();
		}
		// A null secondary always gives the primary.
		String secondary = LocalModel.getSecondaryStreamingStationCode();
		// As the feed's stream switch: checked (secondary) unless the last stream is the primary.
		return (secondary != null && !primary.equals(LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode()))) ? secondary : primary;
	}
}
