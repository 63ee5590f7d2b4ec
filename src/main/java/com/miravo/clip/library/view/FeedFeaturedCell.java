package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * A row of the featured list: the featured clip's title, subtitle and image, in the clip's own
 * colours when it has them.
 */
public class FeedFeaturedCell extends FrameLayout {

	private TextView mTitle = null;
	private TextView mSubtitle = null;
	private ImageView mThumbnail = null;
	private ProgressBar mProgress = null;

	public FeedFeaturedCell(Context context) {
		super(context);
		try{General.Log.v();}catch(Exception e){}

		LayoutInflater.from(context).inflate(R.layout.feed_cell_featured, this, true);
		this.mTitle = (TextView) findViewById(R.id.title);
		this.mSubtitle = (TextView) findViewById(R.id.sub_title);
		this.mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		this.mProgress = (ProgressBar) findViewById(R.id.progress_bar);
	}

	public void setLayout(FeedFeaturedJSONObject featured) {
		try{General.Log.v();}catch(Exception e){}

		this.mTitle.setText(General.getText(featured, "clip-title"));
		this.mSubtitle.setText(General.getText(featured, "clip-subtitle"));

		// Cleared first, so a recycled row does not show its previous clip's image.
		this.mThumbnail.setImageDrawable(null);
		// The image is downloaded at 160 by 160.
		LocalModel.getSharedImageManager().download(General.getText(featured, "detail-image-url"), 160, 160, this.mThumbnail, null, null);

		// FeedFragment copies these two colours for the featured rows; without them the row keeps
		// the section's background and black text.
		String background = General.getText(featured, "clip-background-color");
		String text = General.getText(featured, "clip-text-color");
		// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB". Any other text throws
		// IllegalArgumentException out of setLayout.
		setBackgroundColor(TextUtils.isEmpty(background) ? Color.TRANSPARENT : Color.parseColor(background));
		this.mTitle.setTextColor(TextUtils.isEmpty(text) ? Color.BLACK : Color.parseColor(text));
		// A single text colour is used for both lines. Without one, the subtitle is dark gray and
		// the title black.
		this.mSubtitle.setTextColor(TextUtils.isEmpty(text) ? Color.DKGRAY : Color.parseColor(text));

		// Every binding hides the spinner.
		showProgress(false);
	}

	/** The spinner over the image while the featured clip is being opened. */
	public void showProgress(boolean show) {
		try{General.Log.v();}catch(Exception e){}
		this.mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
