package com.miravo.clip.library.fragment;

import com.miravo.library.utility.General;

import java.util.Collections;

/** Lyrics of the now playing song: the song and artist the feed hands over ("song", "artist"). */
public class LyricsFragment extends PlainListFragment {

	@Override
	protected void load() {
		try { General.Log.v(); } catch (Exception e) { }
		// A single row, the artist, under the song as the title.
		setRows(getArguments().getString("song"), Collections.singletonList(getArguments().getString("artist")));
	}
}
