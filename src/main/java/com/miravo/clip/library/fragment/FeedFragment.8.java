package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feed screen that mixes feed clips with external ad clips (MoPub native, MoPub banner, Google
 * Publisher banner). mAdViews maps a clip-id to its loaded ad view, or to null while that clip's
 * ad request is still in flight.
 */
public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback
    , IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener
{
    private Map<String,View> mAdViews;

    private FeedListGridViewAdapter mFeedListGridViewAdapter;
    private FeedListViewAdapter mFeedListViewAdapter;

    private ImageView mNowPlayingThumbnail;

    private Switch mSwitchStream;
    private TextView mSwitchText;

    private boolean mAlreadyEnabled = false;
    private boolean mThemeTiledLayout = false;

    private String mStationCode = null;
    private String mPlaylistCode = null;
    private String mClipList = null;

    private String mPrimaryStreamingStationCode = null;
    private String mSecondaryStreamingStationCode = null;

    /**
     * ======== EXTERNAL MOPUB CLIP EVENT HANDLER ================================
     *
     */

    private void processExternalMoPubClip(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Final so the listener callbacks below can capture it. A null id means the ad is neither
        // registered nor replaced on failure.
        final String clipId = General.getText(clipJSON, "clip-id");

        final MoPubNative.MoPubNativeNetworkListener moPubNativeListener = new MoPubNative.MoPubNativeNetworkListener()
        {
            // IMPLEMENT: MoPub Native Listener Interfaces

            @Override
            public void onNativeLoad(NativeAd nativeAd)
            {
                try
                {
                    General.Log.v();
                }

                catch (Exception ex)
                { }

                AdapterHelper adapterHelper = new AdapterHelper(getMainActivity(), 0, 2);

                View adView = adapterHelper.getAdView(null, null, nativeAd);

                TextView action = (TextView)adView.findViewById(R.id.call_to_action);
                TextView sponsored = (TextView)adView.findViewById(R.id.sponsored);
                TextView title = (TextView)adView.findViewById(R.id.title);
                TextView subtitle = (TextView)adView.findViewById(R.id.sub_title);

                // The tiled theme uses the artist typefaces for title and subtitle. The list theme
                // uses the general ones.
                if (mThemeTiledLayout) {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getArtistTypefaceBold());
                    subtitle.setTypeface(LocalModel.getArtistTypeface());
                }

                else {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getTypefaceBold());
                    subtitle.setTypeface(LocalModel.getTypeface());
                }

                // Selecting the title and subtitle is what lets a marquee-ellipsized TextView
                // scroll.
                title.setSelected(true);
                subtitle.setSelected(true);

                // The clip-id tag ties the ad view back to its feed row.
                adView.setTag(clipId);

                registerAdView(clipId, adView);

                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener()
                {
                    @Override
                    public void onImpression(View view)
                    {
                        try
                        {
                            General.Log.v();
                        }

                        catch (Exception ex)
                        { }
                    }

                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            General.Log.v();
                        }

                        catch (Exception ex)
                        { }

                        try
                        {
                            if (clipId != null)
                            {
                                int positionOf = 0;

                                FeedStreamJSONObject feedStreamJSONObject;

                                // The count and the items must come from the same adapter that is
                                // currently shown, grid or list.
                                int count = isGridViewEnabled() ? mFeedListGridViewAdapter.getCount() : mFeedListViewAdapter.getCount();

                                for (int i = 0; i < count; i++)
                                {
                                    feedStreamJSONObject = isGridViewEnabled() ? (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(i) : (FeedStreamJSONObject)mFeedListViewAdapter.getItem(i);

                                    if (feedStreamJSONObject != null)
                                    {
                                        String feedClipId = General.getText(feedStreamJSONObject, "clip-id");

                                        if ((feedClipId != null) && (feedClipId.equals(clipId)))
                                        {
                                            // positionOf is 1-based. It stays 0 when the clip-id
                                            // is not found among the adapter's items.
                                            positionOf = i + 1;

                                            break;
                                        }
                                    }
                                }

                                JSONObject linkData = new JSONObject();

                                linkData.put("title", title.getText());
                                linkData.put("text", subtitle.getText());
                                linkData.put("ctatext", action.getText());

                                // The tapped ad's title, text and call-to-action are passed as
                                // link data. The position is sent as a string, 0 when not found.
                                getMainActivity().eventFollowStuntLink(General.getText(clipJSON, "feed-code"), clipJSON, null, linkData, "General Feed".toUpperCase(), String.valueOf(positionOf));
                            }
                        }

                        catch (Exception ex)
                        { }
                    }
                });
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode)
            {
                try
                {
                    General.Log.v();
                }

                catch (Exception ex)
                { }

                if (clipId != null)
                {
                    // A failed native ad is replaced by another external clip rather than leaving
                    // an empty slot.
                    promoteExternalClip(clipId);
                }
            }
        };

        try
        {
            JSONObject provider = getExternalClipProvider(clipJSON);
            // properties is stored as a JSON string inside the provider. A missing or unparsable
            // value throws, and the catch below then skips the request silently.
            JSONObject properties = new JSONObject(General.getText(provider, "properties"));

            if (properties != null)
            {
                String android_ad_unit_id = General.getText(properties, "ad_unit_id_android");

                // No Android ad unit id means no request is made, and the placeholder set in
                // collectFeedImpression stays null.
                if (!TextUtils.isEmpty(android_ad_unit_id))
                {
                    ViewBinder viewBinder;

                    if (mThemeTiledLayout)
                    {
                        viewBinder = new ViewBinder.Builder(R.layout.feed_cell_grid_mopub_stream)
                                .mainImageId(R.id.thumbnail)
                                .titleId(R.id.title)
                                .textId(R.id.sub_title)
                                .callToActionId(R.id.call_to_action)
                                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                                .build();
                    }

                    else
                    {
                        // Boolean.valueOf is true only for "true", ignoring case. Anything else,
                        // including a missing value, selects the small layout.
                        if (Boolean.valueOf(General.getText(properties, "use_large_format", "false")))
                        {
                            viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream_large)
                                    .mainImageId(R.id.thumbnail)
                                    .titleId(R.id.title)
                                    .textId(R.id.sub_title)
                                    .callToActionId(R.id.call_to_action)
                                    .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                                    .build();
                        }

                        else
                        {
                            // The small list layout binds the image as an icon, while the other
                            // two layouts bind it as the main image.
                            viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream)
                                    .iconImageId(R.id.thumbnail)
                                    .titleId(R.id.title)
                                    .textId(R.id.sub_title)
                                    .callToActionId(R.id.call_to_action)
                                    .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                                    .build();
                        }
                    }

                    MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

                    MoPubNative moPubNative = new MoPubNative(getMainActivity(), android_ad_unit_id, moPubNativeListener);

                    moPubNative.registerAdRenderer(adRenderer);
                    // Results arrive asynchronously through moPubNativeListener.
                    moPubNative.makeRequest();
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * ======== EXTERNAL MOPUB BANNER CLIP EVENT HANDLER =========================
     *
     */

    @SuppressLint("InflateParams")
    private void processExternalMoPubBannerClip(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        String clipId = General.getText(clipJSON, "clip-id");

        LayoutInflater inflater = getMainActivity().getLayoutInflater();

        // Inflated with no parent (hence the lint suppression). The view is only attached once the
        // ad loads and the adapter fetches it through getAdView.
        View mopubView = inflater.inflate(R.layout.feed_cell_list_mopub_banner_stream, null);

        MoPubView moPubView = (MoPubView)mopubView.findViewById(R.id.adview);

        try
        {
            JSONObject provider = getExternalClipProvider(clipJSON);

            JSONObject properties = new JSONObject(General.getText(provider, "properties"));

            if (properties != null)
            {
                String android_ad_unit_id = General.getText(properties, "ad_unit_id_android");

                if (!TextUtils.isEmpty(android_ad_unit_id))
                {
                    moPubView.setAdUnitId(android_ad_unit_id);
                    // The tag carries the clip-id to the shared banner callbacks, which read it
                    // back in onBannerLoaded, onBannerFailed and onBannerClicked.
                    moPubView.setTag(clipId);
                    moPubView.setBannerAdListener(this);
                    moPubView.loadAd();
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * ======== EXTERNAL MOPUB BANNER LISTENER INTERACES =========================
     *
     */

    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // A banner without a tag is neither registered nor replaced.
        String clipId = (String)banner.getTag();

        if (clipId != null)
        {
            registerAdView(clipId, (View)banner);
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        String clipId = (String)banner.getTag();

        if (clipId != null)
        {
            promoteExternalClip(clipId);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        String clipId = (String)banner.getTag();

        // Delegates to the overload below, which looks up the clip by id.
        onBannerClicked(clipId);
    }

    @Override
    public void onBannerExpanded(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }
    }

    @Override
    public void onBannerCollapsed(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }
    }

    private void onBannerClicked(String clipId)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        JSONObject clipJSON = null;

        try
        {
            if (clipId != null)
            {
                int positionOf = 0;

                FeedStreamJSONObject feedStreamJSONObject;

                // The adapter is picked by the current view mode, as at line 589.
                int count = isGridViewEnabled() ? mFeedListGridViewAdapter.getCount() : mFeedListViewAdapter.getCount();

                for (int i = 0; i < count; i++)
                {
                    feedStreamJSONObject = isGridViewEnabled() ? (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(i) : (FeedStreamJSONObject)mFeedListViewAdapter.getItem(i);

                    if (feedStreamJSONObject != null)
                    {
                        String feedClipId = General.getText(feedStreamJSONObject, "clip-id");

                        if ((feedClipId != null) && (feedClipId.equals(clipId)))
                        {
                            clipJSON = feedStreamJSONObject;

                            // 1-based position, as in the native ad click handler. If nothing
                            // matches, clipJSON stays null and positionOf stays 0, and the event
                            // is still sent.
                            positionOf = i + 1;

                            break;
                        }
                    }
                }

                getMainActivity().eventFollowStuntLink(General.getText(clipJSON, "feed-code"), clipJSON, null, null, "General Feed".toUpperCase(), String.valueOf(positionOf));
            }
        }

        catch (Exception ex)
        { }
    }

    private void processExternalGoogleBannerClip(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        final String clipId = General.getText(clipJSON, "clip-id");

        try
        {
            JSONObject provider = getExternalClipProvider(clipJSON);

            JSONObject properties = new JSONObject(General.getText(provider, "properties"));

            if (properties != null)
            {
                String android_ad_unit_id = General.getText(properties, "ad_unit_id_android");

                if (!TextUtils.isEmpty(android_ad_unit_id))
                {
                    final PublisherAdView publisherAdView = new PublisherAdView(getMainActivity());

                    // The Google banner is always requested at the medium-rectangle size.
                    publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                    publisherAdView.setAdUnitId(android_ad_unit_id);
                    // The tag mirrors the MoPub banner. The listener uses the captured clipId,
                    // though.
                    publisherAdView.setTag(clipId);
                    publisherAdView.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }

                            if (clipId != null)
                            {
                                registerAdView(clipId, publisherAdView);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode)
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }

                            if (clipId != null)
                            {
                                promoteExternalClip(clipId);
                            }
                        }

                        @Override
                        public void onAdOpened()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }

                            // Opening the Google ad is counted as a banner click.
                            onBannerClicked(clipId);
                        }

                        @Override
                        public void onAdClosed()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }
                        }

                        @Override
                        public void onAdLeftApplication()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }
                        }
                    });

                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

                    publisherAdView.loadAd(adRequest);
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * Stores the loaded view, overwriting any null placeholder, and redraws the visible adapter so
     * the row can show the ad.
     */
    private void registerAdView(String clipId, View adView)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // The map is created lazily. It may also already exist from collectFeedImpression.
        if (mAdViews == null)
        {
            mAdViews = new HashMap<>();
        }

        mAdViews.put(clipId, adView);

        if (isGridViewEnabled())
        {
            mFeedListGridViewAdapter.notifyDataSetChanged();
        }

        else
        {
            mFeedListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Destroys banner views held in the map. Native views need no destroy here. Dropping the map
     * means later impressions request fresh ads.
     */
    private void unregisterAdViews()
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        if (mAdViews != null)
        {
            for (Map.Entry<String,View> entry : mAdViews.entrySet())
            {
                if (entry.getValue() instanceof PublisherAdView)
                {
                    PublisherAdView publisherAdView = (PublisherAdView)entry.getValue();

                    publisherAdView.destroy();
                }

                else if (entry.getValue() instanceof MoPubView)
                {
                    MoPubView moPubView = (MoPubView)entry.getValue();

                    moPubView.destroy();
                }
            }
        }

        mAdViews = null;
    }

    /**
     * Returns null both for an unknown clip and for one whose ad is still loading.
     */
    public View getAdView(String clipId)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        return (mAdViews != null) ? mAdViews.get(clipId) : null;
    }

    /**
     * ======== EXTERNAL PROMOTE UTILITY METHOD ==================================
     *
     */

    private void promoteExternalClip(String clipId)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        try
        {
            synchronized(mClipList)
            {
                if (!TextUtils.isEmpty(mClipList))
                {
                    JSONObject promoteClipJSON = null;

                    JSONArray jsonArray = new JSONObject(mClipList).getJSONArray("chits");

                    // Scans from the end, so the last qualifying clip in the list is chosen.
                    // Example: chits [A ext, B, C ext, D ext] with A failed and only A in mAdViews
                    // gives D. The rebuilt list is then [D, B, C].
                    for (int i = jsonArray.length() - 1; i >= 0; i--)
                    {
                        JSONObject clip = jsonArray.getJSONObject(i);

                        if (clip != null)
                        {
                            if (onDisplayExternalBehavior(clip))
                            {
                                if (isExternalClipProviderSupported(clip))
                                {
                                    String id = General.getText(clip, "clip-id");

                                    // Skips the failed clip itself as a candidate.
                                    if (id.equals(clipId))
                                    {
                                        continue;
                                    }

                                    else
                                    {
                                        boolean adViewIsValid = false;

                                        if (mAdViews == null)
                                        {
                                            adViewIsValid = true;
                                        }

                                        else
                                        {
                                            // containsKey also matches null placeholders, so a
                                            // clip whose ad is still loading or already shown is
                                            // never picked.
                                            adViewIsValid = !mAdViews.containsKey(id);
                                        }

                                        if (adViewIsValid)
                                        {
                                            promoteClipJSON = clip;

                                            break;
                                        }
                                    }
                                }
                            }

                            else
                            {
                                continue;
                            }
                        }
                    }

                    if (promoteClipJSON != null)
                    {
                        JSONArray newArray = new JSONArray();

                        // The list is parsed again from the string so the rebuild starts from an
                        // untouched copy rather than the objects walked above.
                        JSONArray jsonArray2 = new JSONObject(mClipList).getJSONArray("chits");

                        for (int j = 0; j < jsonArray2.length(); j++)
                        {
                            JSONObject clip = jsonArray2.getJSONObject(j);

                            if (clip != null)
                            {
                                if (onDisplayExternalBehavior(clip))
                                {
                                    String id = General.getText(clip, "clip-id");

                                    // An external clip whose provider is not supported is not
                                    // copied, so the rebuild drops it. Clips without external
                                    // behavior are always kept, at line 756.
                                    if (isExternalClipProviderSupported(clip))
                                    {
                                        // The replacement takes the failed clip's position. Its
                                        // own original slot is skipped at line 746, so it appears
                                        // only once.
                                        if (id.equals(clipId))
                                        {
                                            newArray.put(promoteClipJSON);
                                        }

                                        else
                                        {
                                            String promoteId = General.getText(promoteClipJSON, "clip-id");

                                            if (!id.equals(promoteId))
                                            {
                                                newArray.put(clip);
                                            }
                                        }
                                    }
                                }

                                else
                                {
                                    newArray.put(clip);
                                }
                            }
                        }

                        // mClipList is replaced with the rebuilt list before the view is refreshed
                        // from it.
                        mClipList = new JSONObject().put("chits", newArray).toString();

                        refreshView(mClipList, false);
                    }
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * Copies the clip through its string form. On failure it returns an empty object, so it never
     * returns null.
     */
    private FeedStreamJSONObject feedStreamJSONObject(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        FeedStreamJSONObject feedStreamJSONObject;

        try
        {
            feedStreamJSONObject = new FeedStreamJSONObject(clipJSON.toString());
        }

        catch (Exception ex)
        {
            feedStreamJSONObject = new FeedStreamJSONObject();
        }

        return feedStreamJSONObject;
    }

    /**
     * ======== REFRESH FEED EVENT HANDLER =======================================
     *
     */

    private void refreshFeed()
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        if (mAlreadyEnabled)
        {
            if (mStationCode != null)
            {
                LocalModel.setPrimaryStreamingStationCode(mPrimaryStreamingStationCode);
                LocalModel.setSecondaryStreamingStationCode(mSecondaryStreamingStationCode);

                // A playlist code, when present, takes precedence over the station code for both
                // the feed and the ad hoc stream.
                if (mPlaylistCode != null)
                {
                    LocalModel.setFeedStationCode(mPlaylistCode);
                    LocalModel.setAdHocStreamingStationCode(mPlaylistCode);
                }

                else
                {
                    LocalModel.setFeedStationCode(mStationCode);
                    LocalModel.setAdHocStreamingStationCode(mStationCode);
                }

                getFeedFamily(this, true);
            }

            else
            {
                getClipStream();
            }
        }
    }

    /**
     * ======== FEED IMPRESSIONS EVENT HANDLER ===================================
     *
     */

    private void collectNowPlayingImpressions(final String clipId, final JSONObject clipJSON, final int positionOf)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // The now-playing impression is recorded only while its thumbnail is actually on screen.
        if (mNowPlayingThumbnail.isShown())
        {
            // Recording runs off the main thread, which matters if it calls the impression URLs.
            new AsyncTask<Void,Void,Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        General.Log.v();
                    }

                    catch (Exception ex)
                    { }

                    String onImpressionCallURLs = General.getText(clipJSON, "on-impression-call-urls");

                    LibraryFragment.recordFeedImpression(clipId, onImpressionCallURLs, "Now Playing".toUpperCase(), positionOf);

                    return null;
                }
            }.execute(null, null, null);
        }
    }

    private void collectFeaturedImpressions(final String clipId, final FeedFeaturedJSONObject feedFeaturedJSONObject, final int positionOf)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    General.Log.v();
                }

                catch (Exception ex)
                { }

                String onImpressionCallURLs = General.getText(feedFeaturedJSONObject, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(clipId, onImpressionCallURLs, "Featured".toUpperCase(), positionOf);

                return null;
            }
        }.execute(null, null, null);
    }

    public void collectFeedImpression(String clipId, FeedStreamJSONObject feedStreamJSONObject, int positionOf)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Only external clips with a supported provider go through the ad path. Every other clip
        // goes straight to the impression recording below.
        if (onDisplayExternalBehavior(feedStreamJSONObject))
        {
            if (isExternalClipProviderSupported(feedStreamJSONObject))
            {
                if (mAdViews == null)
                {
                    mAdViews = new HashMap<>();
                }

                String id = General.getText(feedStreamJSONObject, "clip-id");

                if (!mAdViews.containsKey(id))
                {
                    // The null placeholder marks this clip's ad as requested, so later impressions
                    // of the same row don't start a second request. While it stays null, line 950
                    // returns and no impression is recorded.
                    mAdViews.put(id, null);

                    processExternalClip(feedStreamJSONObject);

                    return;
                }

                else
                {
                    // A non-null view here means the ad has loaded, so the impression below is
                    // recorded with its provider. A still-null placeholder records nothing.
                    View adView = getAdView(id);

                    if (adView == null)
                    {
                        return;
                    }
                }
            }
        }

        try
        {
            String onImpressionCallURLs = General.getText(feedStreamJSONObject, "on-impression-call-urls");

            // The provider argument is null for clips that are not external.
            recordFeedImpression(getResources(), clipId, getImpressionProvider(feedStreamJSONObject), onImpressionCallURLs, "General Feed".toUpperCase(), positionOf);
        }

        catch (Exception ex)
        {
            try
            {
                General.Log.w(ex.getMessage());
            }

            catch (Exception exx)
            { }
        }
    }

    private String getImpressionProvider(JSONObject clip)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        String result = null;

        try
        {
            if (onDisplayExternalBehavior(clip))
            {
                String provider = getExternalClipProviderName(clip);

                if (!TextUtils.isEmpty(provider))
                {
                    // Yields {"provider": <provider object>}. The result stays null when the clip
                    // is not external or has no provider name.
                    result = new JSONObject().put("provider", getExternalClipProvider(clip)).toString();
                }
            }
        }

        catch (Exception ex)
        { }

        return result;
    }

    /**
     * ======== UTILITY METHOD FOR SETTING THE STREAM SWICTH STATE ===============
     *
     */

    private void setStreamSwitchState()
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // The switch is shown only when the feed has more than one stream and the switch view
        // exists.
        if ((resolveFeedHasMultipleStreams()) && (mSwitchStream != null))
        {
            JSONObject streamingStationJSON;

            // Checked means the secondary stream, unchecked the primary one.
            if (mSwitchStream.isChecked())
            {
                streamingStationJSON = resolveSecondaryStreamingStationJSON();
            }

            else
            {
                streamingStationJSON = resolvePrimaryStreamingStationJSON();
            }

            if (streamingStationJSON != null)
            {
                mSwitchText.setText(General.getText(streamingStationJSON, "name"));
            }

            else
            {
                // Cleared when the station can't be resolved.
                mSwitchText.setText("");
            }
        }

        else if (mSwitchStream != null)
        {
            mSwitchText.setVisibility(View.GONE);
            mSwitchStream.setVisibility(View.GONE);
        }
    }

}
