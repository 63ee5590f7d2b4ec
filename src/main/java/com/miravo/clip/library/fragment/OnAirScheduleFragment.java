/*
 * Reads the current station's schedule array and turns each show into a row of start, end and
 * title. It keeps the array so that a tapped row position indexes the same show. A tap on a show
 * that has a DJ feed code opens that feed over the list.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;
import com.miravo.utility.StationFeedStartSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The current station's on-air schedule, its station JSON's "schedule": [{"title", "start", "end", "feed_code" of the DJ}]. */
public class OnAirScheduleFragment extends PlainListFragment {

	private JSONArray mSchedule = new JSONArray();

	@Override
	protected void load() {
		try { General.Log.v(); } catch (Exception e) { }
		try {
			// A missing key yields an empty array, while a parse failure is logged and leaves
			// mSchedule as it was.
			mSchedule = new JSONArray(General.getText(resolveCurrentStationJSON(), "schedule", "[]"));
		} catch (Exception e) {
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < mSchedule.length(); i++) {
			JSONObject show = mSchedule.optJSONObject(i);
			rows.add(getString(R.string.main_on_air_row, General.getText(show, "start"), General.getText(show, "end"), General.getText(show, "title")));
		}
		setRows(getString(R.string.main_on_air_title, resolveCurrentStationName()), rows);
	}

	/** A show with its DJ's feed opens it. */
	@Override
	protected void onRowClick(int position) {
		try { General.Log.v(); } catch (Exception e) { }
		String code = General.getText(mSchedule.optJSONObject(position), "feed_code");
		// A show without a DJ feed code ignores the tap.
		if (!code.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
			bundle.putString("station", code);
			bundle.putString("type", "DJ");
			getMainActivity().displayFeedFragment(bundle, true);
		}
	}
}
