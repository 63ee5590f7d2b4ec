/*
 * Fills a plain list from one of three sources picked by the arguments. A shared clip id starts a
 * clipMaterialize request with this fragment as callback, and the list stays empty until
 * onClipMaterializePostResult shows the answer. A "clips" JSON string is parsed and shown at once.
 * With neither, the clip cache is flattened into one list that keeps each clip id once. A
 * materialize exception offers a retry that reruns load from the start.
 */
package com.miravo.clip.library.fragment;

import android.view.View;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Clips: the materialized list handed over ("clips"), a shared clip ("clip_share_id", materialized
 * first), or without either the bookmarks (every clip materialized so far).
 */
public class ClipFragment extends PlainListFragment implements IClipMaterializeModelPostCallback {

	@Override
	protected void load() {
		try { General.Log.v(); } catch (Exception e) { }
		String clipShareId = getArguments().getString("clip_share_id");
		String clips = getArguments().getString("clips");
		try {
			if (clipShareId != null) {
				// The title appears at once with no rows, and the rows come only with the
				// materialize answer.
				setRows(getString(R.string.main_shared_clip_title), new ArrayList<String>());
				clipMaterialize(this, false, clipShareId, "", LocalModel.getFeedStationCode(), "", "SHARED CLIP", "1");
			} else if (clips != null) {
				show(R.string.main_clips_title, new JSONArray(clips));
			} else {
				// Each clip once, in the order they were materialized.
				JSONArray bookmarks = new JSONArray();
				List<String> ids = new ArrayList<String>();
				JSONObject cache = getClipCache();
				// The first occurrence of an id wins, so cache arrays [A, B] and [B, C] give A, B,
				// C.
				for (Iterator<String> keys = cache.keys(); keys.hasNext(); ) {
					JSONArray cached = cache.getJSONArray(keys.next());
					for (int i = 0; i < cached.length(); i++) {
						String id = General.getText(cached.getJSONObject(i), "clip-id");
						if (!ids.contains(id)) {
							ids.add(id);
							bookmarks.put(cached.getJSONObject(i));
						}
					}
				}
				show(R.string.main_bookmarks_title, bookmarks);
			}
		} catch (Exception e) {
			// A malformed argument or cache entry is only logged, and rows already set stay on
			// screen.
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
	}

	// A row per clip: "title | subtitle" as the feed writes it.
	private void show(int title, JSONArray clips) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < clips.length(); i++) {
			JSONObject clip = clips.optJSONObject(i);
			rows.add(FeedFragment.resolveArtistSong(General.getText(clip, "clip-title"), General.getText(clip, "clip-subtitle")));
		}
		setRows(getString(title), rows);
	}

	@Override
	public boolean onClipMaterializedExists(String clipId) {
		return getMainActivity().doesClipExist(clipId);
	}

	@Override
	public void onClipMaterializePostResult(String stuntClipID, String entourageIDs, JSONArray clips, String section, String position) {
		try { General.Log.v(stuntClipID); } catch (Exception e) { }
		show(R.string.main_shared_clip_title, clips);
		// An empty answer still replaces the rows, so the titled empty list sits under the error
		// dialog.
		if (clips.length() == 0) {
			getMainActivity().onGeneralErrorDialog(getString(R.string.clip_unavailable_error_title), getString(R.string.clip_unavailable_error_message));
		}
	}

	@Override
	public void onClipMaterializePostException(Exception e) {
		onGeneralException(e, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retrying reruns the whole load, so the shared clip is requested again.
				load();
			}
		});
	}
}
