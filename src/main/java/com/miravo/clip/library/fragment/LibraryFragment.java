package com.miravo.clip.library.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ImpressionModelAdapter;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/** The library screen's helpers that the feed screen uses: streaming station codes, clip streaming, impressions. */
public final class LibraryFragment {

	private LibraryFragment() { }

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
		new ImpressionModelAdapter().getSynchronously(callURLs, section, String.valueOf(position));
	}

	/** The station AudioPlayerService streams. */
	public static String getCurrentStreamingStationCode() {
		return LocalModel.getSharedPreference(AudioPlayerService.CURRENT_STREAMING_STATION_CODE, null);
	}

	/** The station the feed on screen streams: the stream chosen last (secondary or primary), else the feed itself. */
	public static String resolveCurrentStreamingStationCode() {
		String primary = LocalModel.getPrimaryStreamingStationCode();
		if (primary == null) {
			return LocalModel.getFeedStationCode();
		}
		String secondary = LocalModel.getSecondaryStreamingStationCode();
		// As the feed's stream switch: checked (secondary) unless the last stream is the primary.
		return (secondary != null && !primary.equals(LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode()))) ? secondary : primary;
	}
}
