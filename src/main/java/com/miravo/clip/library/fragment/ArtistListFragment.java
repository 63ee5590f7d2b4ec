/*
 * Lists the distinct artists of the song clips in the current feed's clip stream and opens an
 * artist's feed when one is tapped. load shows an empty titled list at once and then requests the
 * stream. onClipStreamResult rebuilds the rows and mArtistFeeds together, so a row's position
 * indexes both lists. A failed request shows the error dialog, whose retry runs load again.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.utility.StationFeedStartSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The artists of the feed's songs (from its clip stream); one with an artist feed opens it as the feed does. */
public class ArtistListFragment extends PlainListFragment implements IClipStreamModelCallback {

	/**
	 * Artist feed ids in the same order as the rows, so index i belongs to row i; an empty id
	 * means the artist has no feed to open.
	 */
	private final List<String> mArtistFeeds = new ArrayList<String>();

	@Override
	protected void load() {
		try { General.Log.v(); } catch (Exception e) { }
		// Clears the previous artists while the stream loads.
		setRows(getString(R.string.main_artists_title), new ArrayList<String>());
		getClipStream(this, LocalModel.getFeedStationCode(), "", String.valueOf(false), String.valueOf(false));
	}

	@Override
	public void onClipStreamResult(String feedCode, String clips, boolean cached) {
		try { General.Log.v(feedCode); } catch (Exception e) { }
		List<String> artists = new ArrayList<String>();
		mArtistFeeds.clear();
		try {
			JSONArray chits = new JSONObject(clips).getJSONArray("chits");
			for (int i = 0; i < chits.length(); i++) {
				JSONObject clip = chits.getJSONObject(i);
				String artist = General.getText(clip, "clip-subtitle");
				// Non-song clips and empty subtitles are skipped. With song subtitles A, B, A the
				// rows become A, B, and the second A's artist id is dropped.
				if (isSongType(clip) && !artist.isEmpty() && !artists.contains(artist)) {
					artists.add(artist);
					mArtistFeeds.add(General.getText(clip, "associated_artist_id"));
				}
			}
		} catch (Exception e) {
			// After a parse failure, the pairs added so far are still shown and stay aligned.
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
		setRows(getString(R.string.main_artists_title), artists);
	}

	@Override
	public void onClipStreamException(Exception e) {
		onGeneralException(e, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				load();
			}
		});
	}

	@Override
	protected void onRowClick(int position) {
		try { General.Log.v(); } catch (Exception e) { }
		String artistFeed = mArtistFeeds.get(position);
		// An artist without a feed id ignores the tap.
		if (!artistFeed.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
			bundle.putString("station", artistFeed);
			bundle.putString("type", "ARTIST");
			getMainActivity().displayFeedFragment(bundle, true);
		}
	}
}
