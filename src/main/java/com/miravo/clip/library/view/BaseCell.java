package com.miravo.clip.library.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.Arrays;
import java.util.List;

/**
 * A feed cell: its clip's title, subtitle and image and, for song, audio and podcast clips, a
 * play/stop control that goes through FeedFragment.PINClicked. The playing cell shows the clip's
 * progress.
 */
public abstract class BaseCell extends FrameLayout {

	// "audio_segment" is what the list adapter sends to the audio cell.
	private static final List<String> PLAYABLE_TYPES = Arrays.asList("song", "audio", "audio_segment", "podcast");

	protected FeedFragment mFragment = null;
	/**
	 * Protected so FeedStreamGridViewCell can colour the title.
	 */
	protected TextView mTitle = null;
	private TextView mSubtitle = null;
	private ImageView mThumbnail = null;
	private ImageView mTrackBadge = null;
	private ProgressBar mProgress = null;
	private TextView mPlay = null;
	private View mAudioProgress = null;
	private ProgressBar mAudioProgressBar = null;
	private TextView mElapsed = null;
	private TextView mRemaining = null;
	/**
	 * Width and height of the image download: 160 for list rows, 320 for grid tiles.
	 */
	private int mImageSize = 0;

	private String mUniqueID = null;
	private String mClipID = null;
	private String mPlaylistID = null;
	private String mType = null;
	private int mPosition = 0;
	/**
	 * Mirrors the control's face and is set only in flipAudio. A tap asks for the opposite state.
	 */
	private boolean mPlaying = false;

	protected BaseCell(Context context, FeedFragment fragment, int layout, int imageSize) {
		super(context);
		try{General.Log.v();}catch(Exception e){}

		this.mFragment = fragment;
		this.mImageSize = imageSize;

		// Attached to this cell, so the lookups below find the layout's views as children of the
		// cell.
		LayoutInflater.from(context).inflate(layout, this, true);
		this.mTitle = (TextView) findViewById(R.id.title);
		this.mSubtitle = (TextView) findViewById(R.id.sub_title);
		this.mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		this.mTrackBadge = (ImageView) findViewById(R.id.track_badge);
		this.mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		this.mPlay = (TextView) findViewById(R.id.play);
		this.mAudioProgress = findViewById(R.id.audio_progress);
		this.mAudioProgressBar = (ProgressBar) findViewById(R.id.audio_progress_bar);
		this.mElapsed = (TextView) findViewById(R.id.elapsed);
		this.mRemaining = (TextView) findViewById(R.id.remaining);

		this.mPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{General.Log.v();}catch(Exception e){}

				// The cell flips once the fragment has prepared the PIN, and back when the activity
				// stops it; the clip type is the store command, as in FeedFragment's auto-play.
				mFragment.PINClicked(BaseCell.this, mUniqueID, mClipID, mPlaylistID, mType, mPosition, !mPlaying);
			}
		});
	}

	/**
	 * Binds the clip at the 1-based feed position; inPlaylist marks the clip the PIN is playing.
	 */
	public void setLayout(FeedStreamJSONObject clip, int position, boolean inPlaylist) {
		try{General.Log.v(String.format("Position: %d", position));}catch(Exception e){}

		this.mPosition = position;
		this.mClipID = General.getText(clip, "clip-id");
		// Same id rule as the adapters and FeedFragment: the segment filename, else the clip id.
		this.mUniqueID = General.getText(clip, "audio-segment-filename");
		// isEmpty covers both null and "", so a clip without a segment filename uses its clip id.
		if (TextUtils.isEmpty(this.mUniqueID)) {
			this.mUniqueID = this.mClipID;
		}
		this.mPlaylistID = General.getText(clip, "playlist_id");
		// Defaults to null, and null is not in PLAYABLE_TYPES, so a clip without a type gets no
		// play control.
		this.mType = General.getText(clip, "clip-type-text", null);

		this.mTitle.setText(General.getText(clip, "clip-title"));
		this.mSubtitle.setText(General.getText(clip, "clip-subtitle"));

		// Cleared first so a recycled cell does not show its previous clip's image (the download
		// also drops a late answer for the view's previous URL); the blank rows that follow the
		// feed show no image at all.
		String url = General.getText(clip, "detail-image-url");
		this.mThumbnail.setImageDrawable(null);
		// INVISIBLE keeps the image's space, so rows without an image keep the same layout.
		this.mThumbnail.setVisibility(TextUtils.isEmpty(url) ? View.INVISIBLE : View.VISIBLE);
		LocalModel.getSharedImageManager().download(url, this.mImageSize, this.mImageSize, this.mThumbnail, null, null);

		boolean playable = PLAYABLE_TYPES.contains(this.mType);
		this.mPlay.setVisibility(playable ? View.VISIBLE : View.GONE);
		// The badge marks a track whose access is not enabled.
		this.mTrackBadge.setVisibility((playable && !this.mFragment.isTrackAccessEnabled(position)) ? View.VISIBLE : View.GONE);

		// Resets the recycled cell: no spinner, the control face follows inPlaylist without
		// animation, and progress shows only for the playing clip.
		showProgress(false);
		flipAudio(inPlaylist, false);
		showAudioProgress(inPlaylist);
	}

	public String getUniqueID() {
		try{General.Log.v();}catch(Exception e){}
		return this.mUniqueID;
	}

	public String getClipID() {
		try{General.Log.v();}catch(Exception e){}
		return this.mClipID;
	}

	public String getPlaylistID() {
		try{General.Log.v();}catch(Exception e){}
		return this.mPlaylistID;
	}

	/** The spinner over the image while the cell's clip is being opened. */
	public void showProgress(boolean show) {
		try{General.Log.v();}catch(Exception e){}
		this.mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showAudioProgress(boolean show) {
		try{General.Log.v();}catch(Exception e){}
		this.mAudioProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Turns the control to stop while playing and back to play; animate flips it over. */
	public void flipAudio(boolean playing, boolean animate) {
		try{General.Log.v();}catch(Exception e){}

		this.mPlaying = playing;
		this.mPlay.setText(playing ? R.string.icon_stop_stream : R.string.icon_play_stream);
		this.mPlay.setBackgroundResource(playing ? R.drawable.cell_stop : R.drawable.cell_play);
		if (animate) {
			// Starts edge-on at 90 degrees and turns to face in 200 ms, so the new face flips in.
			this.mPlay.setRotationY(90f);
			this.mPlay.animate().rotationY(0f).setDuration(200);
		}
	}

	/**
	 * duration and progress share one unit. elapsed and remaining are shown as given.
	 */
	public void setAudioProgress(String elapsed, int duration, int progress, String remaining) {
		try{General.Log.v();}catch(Exception e){}

		// The maximum is set before the progress, because a ProgressBar clamps progress to its
		// current maximum.
		this.mAudioProgressBar.setMax(duration);
		this.mAudioProgressBar.setProgress(progress);
		this.mElapsed.setText(elapsed);
		this.mRemaining.setText(remaining);
	}
}
