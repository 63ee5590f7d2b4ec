package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fmtuner.FmTuner;
import com.localytics.android.Localytics;
import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.audio.library.service.WebPollingService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.BaseWebPollingFragment;
import com.miravo.clip.library.fragment.ClipFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.OnAirScheduleFragment;
import com.miravo.clip.library.fragment.WebFragment;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.ExternalClipsModelAdapter;
import com.miravo.library.adapter.ModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;
import com.miravo.utility.StationFeedStartSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The launcher: shows the feed of a station (the launch extras, else the application's default
 * portal feed) and hosts what the feed screen uses: the screens it opens, the navigation drawer,
 * the action bar items, the audio player bar, dialogs, streaming and song clips (PIN) through
 * AudioPlayerService, and the FM tuner.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * These keys keep the "LibraryActivity." prefix; changing a string moves its value to another
	 * preference.
	 */
	private static final String DYNAMIC_CLIPS = "LibraryActivity.DYNAMIC_CLIPS";
	private static final String RADIO_STATION_CODE = "LibraryActivity.RADIO_STATION_CODE";

	/**
	 * Visibility per action item id, kept so onCreateOptionsMenu can apply it when the menu is
	 * built after the calls; ids never set read false and stay hidden.
	 */
	private final SparseBooleanArray mActions = new SparseBooleanArray();
	private Menu mMenu = null;
	private View mDrawer = null;
	private TextView mDrawerTitle = null;
	private ListView mDrawerList = null;
	private final List<MenuDrawerItem> mDrawerItems = new ArrayList<MenuDrawerItem>();
	private View mAudioBar = null;
	private ImageView mAudioBarThumbnail = null;
	// Hidden by the screen (scrolling, a player about to start) until it asks for the bar again.
	private boolean mAudioBarHidden = false;
	private AlertDialog mDialog = null;
	/**
	 * True from the moment this screen starts the feed's stream until a stop is asked or reported.
	 */
	private boolean mFragmentStreaming = false;
	// AudioPlayerService reports STOPPED before each start when something else was on: that one is not an end.
	private boolean mIgnoreStop = false;
	private FeedFragment mPINFragment = null;
	private BaseCell mPINCell = null;
	private String mPINUniqueID = null;
	private String mSharedClipId = null;
	private JSONObject mClipCache = new JSONObject();
	private final List<JSONObject> mExternalClips = new ArrayList<JSONObject>();

	/**
	 * Held in a field: SharedPreferences keeps its listeners only weakly, so a listener passed
	 * inline could be collected and fall silent.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			if (AudioPlayerService.ACTION_PLAYER_MODE.equals(key)) {
				onPlayerModeChanged(preferences.getString(key, null));
			} else if (AudioPlayerService.ACTION_PLAYER_PROGRESS.equals(key)) {
				onPlayerProgress(preferences.getString(key, null));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try { General.Log.v(); } catch (Exception e) { }

		setContentView(R.layout.main_activity);
		mDrawer = findViewById(R.id.main_drawer);
		mDrawerTitle = (TextView) findViewById(R.id.main_drawer_title);
		mDrawerList = (ListView) findViewById(R.id.main_drawer_list);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mDrawerItems, which configureNavigationMenu fills in the same
				// order as the list's titles.
				closeDrawer(false);
				openCustomURL(mDrawerItems.get(position).getCustomURL());
			}
		});
		mAudioBar = findViewById(R.id.main_audio_bar);
		mAudioBarThumbnail = (ImageView) findViewById(R.id.main_audio_bar_thumbnail);
		findViewById(R.id.main_audio_bar_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops whatever plays: the player (stream or song clip) and the radio.
				clearPIN();
				mFragmentStreaming = false;
				// A stop does not call expectStart, so the STOPPED it causes is heard and hides
				// the bar.
				startPlayer(AudioPlayerService.ACTION_STOP);
				if (isRadioPoweredOn()) {
					onRadioButtonPressed(0);
				}
			}
		});

		Localytics.integrate(this, LocalModel.getAppKey());
		// Registered for the activity's whole life; onDestroy removes it.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPreferenceListener);
		refreshClipCache();
		// Only on a first start: after a recreation the fragment manager restores the screens
		// itself.
		if (savedInstanceState == null) {
			loadApplication();
		}
	}

	@Override
	protected void onDestroy() {
		try { General.Log.v(); } catch (Exception e) { }
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		onDismissDialog();
		super.onDestroy();
	}

	/** The application settings first (the feed reads them), then the feed of the launch extras' station or the default portal feed. */
	private void loadApplication() {
		try { General.Log.v(); } catch (Exception e) { }
		WebPollingService.getMAMSApplication(this, new IMAMSModelCallback() {
			@Override
			public void onMAMSApplicationResult(String application) {
				LocalModel.setMAMSApplication(application);
				// A copy, so the defaults added below leave the launch intent unchanged.
				Bundle bundle = (getIntent().getExtras() == null) ? new Bundle() : new Bundle(getIntent().getExtras());
				if (bundle.getString("station") == null) {
					bundle.putString("station", LocalModel.getMAMSDefaultPortalFeedCode(null));
				}
				// The feed reads the station it opens for before its first answer (the splash is once per station).
				LocalModel.setFeedStationCode(bundle.getString("station"));
				if (bundle.getSerializable("source") == null) {
					bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
				}
				// The portal app (not web launch) opens the feed over its station list: back and "My stations" return to it.
				boolean portal = LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp();
				if (portal) {
					showFragment(new LibraryFragment(), new Bundle(), false);
					// Runs the library transaction now, so the feed shown next is added over it
					// and back returns to it.
					getSupportFragmentManager().executePendingTransactions();
				}
				displayFeedFragment(bundle, portal);
			}

			@Override
			public void onMAMSApplicationException(Exception e) {
				onGeneralErrorDialog(getString(R.string.main_error_title), getString(R.string.main_error_message), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The retry reruns the whole load, settings first.
						loadApplication();
					}
				});
			}
		});
	}

	// #region Screens

	private Fragment currentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** keep: the screen on show stays under the new one (back returns to it); else it is replaced. */
	private void showFragment(Fragment fragment, Bundle arguments, boolean keep) {
		try { General.Log.v(fragment.getClass().getSimpleName()); } catch (Exception e) { }
		fragment.setArguments(arguments);
		Fragment current = currentFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// With no screen on show there is nothing to keep, so the new one replaces even with keep.
		if (current != null && keep) {
			// The hidden screen is told it is off show; onBackPressed calls onEnable when it
			// returns.
			if (current instanceof BaseWebPollingFragment) {
				((BaseWebPollingFragment) current).onDisable();
			}
			transaction.hide(current).add(R.id.main_content, fragment).addToBackStack(null);
		} else {
			// Replace leaves no back stack entry: back does not return to the old screen.
			transaction.replace(R.id.main_content, fragment);
		}
		transaction.commit();
		closeDrawer(false);
	}

	public void displayFeedFragment(Bundle bundle, boolean keep) {
		showFragment(new FeedFragment(), bundle, keep);
	}

	public void displayLyricsFragment(Bundle bundle) {
		showFragment(new LyricsFragment(), bundle, true);
	}

	public void displayArtistListFragment(Bundle bundle) {
		showFragment(new ArtistListFragment(), bundle, true);
	}

	public void displayOnAirSchedule() {
		showFragment(new OnAirScheduleFragment(), new Bundle(), true);
	}

	/** The bookmarks: every clip materialized so far. */
	public void displayClipFragment() {
		showFragment(new ClipFragment(), new Bundle(), true);
	}

	public void processClips(String clipId, JSONArray clips, String section, String position) {
		Bundle bundle = new Bundle();
		bundle.putString("clips", clips.toString());
		bundle.putString("clip_id", clipId);
		bundle.putString("section", section);
		bundle.putString("position", position);
		showFragment(new ClipFragment(), bundle, true);
	}

	/** Once per shared clip id: the feed asks again each time it is themed. */
	public void processSharedClip(String clipShareId) {
		// clipShareId must not be null.
		if (clipShareId.equals(mSharedClipId)) {
			return;
		}
		mSharedClipId = clipShareId;
		Bundle bundle = new Bundle();
		bundle.putString("clip_share_id", clipShareId);
		showFragment(new ClipFragment(), bundle, true);
	}

	/** inBrowser: the device's browser; else the web page screen (external: offering the browser). */
	public void openCustomURLCommandOpenSite(String url, String title, boolean inBrowser, boolean external) {
		try { General.Log.v(url); } catch (Exception e) { }
		if (inBrowser) {
			try {
				// Without an app for the URL the failure is only logged and nothing opens.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", title);
			bundle.putBoolean("external", external);
			showFragment(new WebFragment(), bundle, true);
		}
	}

	// The open-internal-site / open-external-site commands of a drawer item.
	private void openCustomURL(String customURL) {
		String command = Network.parseURLCommand(customURL);
		Map<String, String> arguments = Network.parseAndDecodeURLArguments(customURL);
		// contains: the command only has to include the name.
		if (command != null && command.contains("open-internal-site")) {
			openCustomURLCommandOpenSite(arguments.get("url"), arguments.get("title"), false, false);
		} else if (command != null && command.contains("open-external-site")) {
			// Only browser=yes, in any case, opens the device's browser.
			openCustomURLCommandOpenSite(arguments.get("url"), arguments.get("title"), "yes".equalsIgnoreCase(arguments.get("browser")), true);
		}
	}

	@Override
	public void onBackPressed() {
		try { General.Log.v(); } catch (Exception e) { }
		// Back is tried in order: the drawer, the screen's own handling, the back stack, then the
		// activity.
		if (isDrawerOpen()) {
			closeDrawer(true);
			return;
		}
		Fragment current = currentFragment();
		if (current instanceof BaseWebPollingFragment && ((BaseWebPollingFragment) current).onBackPressed(true)) {
			return;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			// Immediate, so currentFragment below returns the screen now on show.
			fragmentManager.popBackStackImmediate();
			// The screen underneath was only hidden: it comes back to the screen.
			Fragment shown = currentFragment();
			if (shown instanceof BaseWebPollingFragment) {
				((BaseWebPollingFragment) shown).onEnable();
			}
		} else {
			super.onBackPressed();
		}
	}

	// #endregion

	// #region Dialogs

	/** With retry, the dialog offers it. */
	public void onGeneralErrorDialog(String title, String message, final View.OnClickListener retry) {
		try { General.Log.v(title); } catch (Exception e) { }
		// One dialog at a time: a new one replaces the one showing.
		onDismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
		if (retry != null) {
			// The retry listener gets a null view.
			builder.setPositiveButton(R.string.main_retry, (dialog, which) -> retry.onClick(null)).setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}
		mDialog = builder.show();
	}

	public void onGeneralErrorDialog(String title, String message) {
		onGeneralErrorDialog(title, message, null);
	}

	public void generalWarning(String title, String message) {
		onGeneralErrorDialog(title, message, null);
	}

	public void onDismissDialog() {
		try { General.Log.v(); } catch (Exception e) { }
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	// #endregion

	// #region Streaming and the audio player bar

	private void startPlayer(String action, String... extras) {
		try { General.Log.v(action); } catch (Exception e) { }
		// A stop expects no start: its STOPPED must be heard.
		if (!AudioPlayerService.ACTION_STOP.equals(action)) {
			expectStart();
		}
		Intent intent = new Intent(this, AudioPlayerService.class).setAction(action);
		// Extras come as key, value pairs, and an odd last key is dropped: (EXTRA_FEED_CODE, code,
		// EXTRA_URL, url) gives two extras.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		startService(intent);
	}

	// The player stops what is on (if anything) before it starts: that STOPPED is not heard as an end.
	private void expectStart() {
		// When the mode already is STOPPED, the service's stop writes the same value and no change
		// is heard, so there is nothing to skip; otherwise the next STOPPED is skipped.
		mIgnoreStop = !AudioPlayerService.PLAYER_MODE_STOPPED.equals(LocalModel.getSharedPreference(AudioPlayerService.ACTION_PLAYER_MODE, null));
	}

	/** Stops the feed's stream when this screen streams, else starts the stream the feed resolves; false when nothing was asked. */
	public boolean onStreamingButtonPressed(boolean user) {
		try { General.Log.v(); } catch (Exception e) { }
		// The button toggles: a stream started here is stopped, whatever screen is on show.
		if (mFragmentStreaming) {
			mFragmentStreaming = false;
			startPlayer(AudioPlayerService.ACTION_STOP);
			return true;
		}
		Fragment current = currentFragment();
		JSONObject station = (current instanceof BaseWebPollingFragment) ? ((BaseWebPollingFragment) current).resolveCurrentStreamingStationJSON() : null;
		String url = General.getText(station, "stream_url");
		// With no network or no stream URL nothing is stopped or started.
		if (!isNetworkConnected() || url.isEmpty()) {
			return false;
		}
		// The stream takes over from a song clip and the radio.
		clearPIN();
		if (isRadioPoweredOn()) {
			onRadioButtonPressed(0);
		}
		startPlayer(AudioPlayerService.ACTION_PLAY_STATION, AudioPlayerService.EXTRA_FEED_CODE, General.getText(station, "feed_code"), AudioPlayerService.EXTRA_URL, url);
		// Set after the start is asked; the STOPPED the service writes first is skipped through
		// mIgnoreStop, so this stays true.
		mFragmentStreaming = true;
		return true;
	}

	public boolean isServiceStreaming() {
		// Read from the player preference: it follows what the service last wrote.
		return AudioPlayerService.PLAYER_MODE_PLAYING.equals(LocalModel.getSharedPreference(AudioPlayerService.ACTION_PLAYER_MODE, null));
	}

	public boolean isFragmentStreaming() {
		return mFragmentStreaming;
	}

	public boolean isNetworkConnected() {
		return LocalModel.isNetworkConnected();
	}

	private void onPlayerModeChanged(String mode) {
		try { General.Log.v(mode); } catch (Exception e) { }
		// Skips the one STOPPED the service writes before its own start.
		if (AudioPlayerService.PLAYER_MODE_STOPPED.equals(mode) && mIgnoreStop) {
			mIgnoreStop = false;
		} else if (AudioPlayerService.PLAYER_MODE_PLAYING.equals(mode)) {
			// A player start ends the busy view and brings the bar back.
			mIgnoreStop = false;
			BusyView.Hide();
			mAudioBarHidden = false;
		} else if (AudioPlayerService.PLAYER_MODE_STOPPED.equals(mode) || AudioPlayerService.PLAYER_MODE_DONE.equals(mode)) {
			BusyView.Hide();
			mFragmentStreaming = false;
			// Read before clearPIN, which nulls them.
			String uniqueID = mPINUniqueID;
			FeedFragment fragment = mPINFragment;
			clearPIN();
			// A song clip that played to its end hands on to the song above it.
			if (uniqueID != null && fragment != null && AudioPlayerService.PLAYER_MODE_DONE.equals(mode)) {
				// Only a clip that ended by itself hands on; a stop the user asked for does not.
				fragment.autoPlayPreviousFeedPIN(uniqueID);
			}
		}
		refreshAudioPlayerBar();
	}

	// {"unique_id", "elapsed", "duration", "progress", "remaining"} of the song clip playing, for its cell.
	private void onPlayerProgress(String progress) {
		// Ignored while no feed owns the clip's cell; the next write brings it up to date.
		if (mPINFragment == null || progress == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(progress);
			// The unique id lets the feed match the progress to the cell of that clip.
			mPINFragment.setAudioProgress(json.getString("unique_id"), json.getString("elapsed"), json.getInt("duration"), json.getInt("progress"),
					json.getString("remaining"));
		} catch (Exception e) {
			try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
		}
	}

	public void setCurrentStationThumbnail(String url) {
		try { General.Log.v(url); } catch (Exception e) { }
		LocalModel.getSharedImageManager().download(url, -1, -1, mAudioBarThumbnail, null, null);
	}

	// Shown while something plays, unless the screen hid it.
	private void refreshAudioPlayerBar() {
		// Visible only while the service plays or the radio is on, and the screen has not hidden
		// it.
		boolean visible = !mAudioBarHidden && (isServiceStreaming() || isRadioPoweredOn());
		// The screen is told only on a change.
		if (visible != isAudioPlayBarVisible()) {
			mAudioBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			Fragment current = currentFragment();
			if (current instanceof BaseWebPollingFragment) {
				((BaseWebPollingFragment) current).audioPlayerBarVisibilityChanged();
			}
		}
	}

	public void showAudioPlayerBarFragment() {
		try { General.Log.v(); } catch (Exception e) { }
		mAudioBarHidden = false;
		refreshAudioPlayerBar();
	}

	public void hideAudioPlayerBarFragment() {
		try { General.Log.v(); } catch (Exception e) { }
		mAudioBarHidden = true;
		refreshAudioPlayerBar();
	}

	public boolean isAudioPlayBarVisible() {
		return mAudioBar.getVisibility() == View.VISIBLE;
	}

	// #endregion

	// #region PIN: a song clip of the feed playing

	/** The clip is then started by LibraryFragment.clipStream; false without a network. */
	public boolean prepareToStartPIN(FeedFragment fragment, BaseCell cell, String uniqueID, String mainClipID, String playlistID, String storeCommand) {
		try { General.Log.v(uniqueID); } catch (Exception e) { }
		if (!isNetworkConnected()) {
			return false;
		}
		// Any earlier clip and the radio stop here; the stream ends when the service starts the
		// clip.
		clearPIN();
		if (isRadioPoweredOn()) {
			onRadioButtonPressed(0);
		}
		mFragmentStreaming = false;
		// Taken now, while the mode still shows what played before the clip.
		expectStart();
		mPINFragment = fragment;
		mPINCell = cell;
		mPINUniqueID = uniqueID;
		return true;
	}

	public boolean prepareToStopPIN() {
		try { General.Log.v(); } catch (Exception e) { }
		if (mPINUniqueID == null) {
			return false;
		}
		// The stop is asked first; clearPIN then turns the cell back to play.
		startPlayer(AudioPlayerService.ACTION_STOP);
		clearPIN();
		return true;
	}

	// The cell on show turns back to play.
	private void clearPIN() {
		if (mPINCell != null) {
			mPINCell.flipAudio(false, true);
			mPINCell.showAudioProgress(false);
		}
		mPINFragment = null;
		mPINCell = null;
		mPINUniqueID = null;
	}

	public boolean isPINStarted() {
		return mPINUniqueID != null;
	}

	public String getPINUniqueID() {
		return mPINUniqueID;
	}

	/** The cell now showing the PIN clip (lists recycle their cells). */
	public void registerPINCell(FeedFragment fragment, BaseCell cell, String uniqueID, String clipID, String playlistID, String type) {
		try { General.Log.v(uniqueID); } catch (Exception e) { }
		// Keeps mPINUniqueID: the same clip, only a new cell.
		mPINFragment = fragment;
		mPINCell = cell;
	}

	public void unRegisterPINCell() {
		try { General.Log.v(); } catch (Exception e) { }
		mPINFragment = null;
		mPINCell = null;
	}

	// #endregion

	// #region FM radio

	private FmTuner tuner() {
		return FmTuner.getInstance(this);
	}

	public boolean isRadioSupported() {
		return tuner().isPresent();
	}

	public boolean isRadioPoweredOn() {
		return tuner().isPoweredOn();
	}

	public boolean isRadioSpeakerOn() {
		return tuner().isSpeakerOutput();
	}

	/** Tunes the feed's station at frequencyHz (the stream and a song clip stop), or powers off for 0. */
	public boolean onRadioButtonPressed(int frequencyHz) {
		try { General.Log.v(String.valueOf(frequencyHz)); } catch (Exception e) { }
		// 0 powers off and clears the radio's station code.
		if (frequencyHz == 0) {
			tuner().powerOff();
			LocalModel.setSharedPreference(RADIO_STATION_CODE, null);
		} else {
			if (mFragmentStreaming) {
				// With mFragmentStreaming true this stops the stream.
				onStreamingButtonPressed(true);
			}
			// Does nothing when no clip was started.
			prepareToStopPIN();
			if (!tuner().powerOn(frequencyHz)) {
				return false;
			}
			// The radio plays the station of the feed on show.
			LocalModel.setSharedPreference(RADIO_STATION_CODE, LocalModel.getFeedStationCode());
		}
		refreshAudioPlayerBar();
		return true;
	}

	// #endregion

	// #region Clips

	public void refreshClipCache() {
		mClipCache = BaseWebPollingFragment.getClipCache();
	}

	public boolean doesClipExist(String clipId) {
		// A null id never exists.
		return clipId != null && mClipCache.has(clipId);
	}

	/** A clip of a provider the feed cannot show, for processExternalClips. */
	public void appendExternalClip(JSONObject clip) {
		mExternalClips.add(clip);
	}

	/** Resolves the appended clips with their providers off the main thread; the clips come back as LibraryActivity.DYNAMIC_CLIPS. */
	public void processExternalClips(final String size) {
		try { General.Log.v(size); } catch (Exception e) { }
		// A snapshot: clips appended while the request runs wait for the next call.
		final List<JSONObject> clips = new ArrayList<JSONObject>(mExternalClips);
		mExternalClips.clear();
		// Nothing appended: DYNAMIC_CLIPS keeps its value.
		if (clips.isEmpty()) {
			return;
		}
		final String url = WebPollingService.resolveMAMSAppContentHost(this, getString(R.string.externalClipsQuery));
		ModelAdapter.async(() -> {
			JSONArray resolved = new JSONArray();
			for (JSONObject clip : clips) {
				try {
					// Only the first provider is asked; a clip that fails is logged and the others
					// still resolve.
					JSONObject provider = new JSONObject(General.getText(clip, "external-behavior-params")).getJSONArray("provider_list").getJSONObject(0);
					JSONArray answer = new JSONArray(new ExternalClipsModelAdapter().getSynchronously(url, General.getText(provider, "name"),
							General.getText(provider, "properties"), size));
					for (int i = 0; i < answer.length(); i++) {
						resolved.put(answer.getJSONObject(i));
					}
				} catch (Exception e) {
					try { General.Log.w(String.valueOf(e)); } catch (Exception ex) { }
				}
			}
			return resolved;
		}, resolved -> {
			// The feed hears only a changed value, and it needs these clips on every new clip stream.
			String value = resolved.toString();
			// toString(1) indents the same clips, so the stored string changes and the feed hears
			// it.
			if (value.equals(LocalModel.getSharedPreference(DYNAMIC_CLIPS, null))) {
				try { value = resolved.toString(1); } catch (Exception e) { }
			}
			LocalModel.setSharedPreference(DYNAMIC_CLIPS, value);
		}, null);
	}

	public void onClickExternalClip(JSONObject clip) {
		try { General.Log.v(); } catch (Exception e) { }
		tagLocalyticsEvent(getString(R.string.main_localytics_external_clip_click));
	}

	public void onFeedFragmentEnabled() {
		try { General.Log.v(); } catch (Exception e) { }
		refreshAudioPlayerBar();
	}

	// #endregion

	// #region Events

	public void eventStationFeedStart(StationFeedStartSource source, String feedCode) {
		WebPollingService.eventStationFeedStart(source, feedCode);
	}

	public void eventStationFeedStop(String feedCode) {
		WebPollingService.eventStationFeedStop(feedCode);
	}

	/** Sent as feed_code, source = section, reason = position, extra1 = the clip's id, extra2 = the link (its URL, else its data). */
	public void eventFollowStuntLink(String feedCode, JSONObject clip, String linkURL, JSONObject linkData, String section, String position) {
		try { General.Log.v(linkURL); } catch (Exception e) { }
		new EventModelAdapter().get(WebPollingService.resolveMAMSURL(this, getString(R.string.mobileEventsFollowStuntLink)), feedCode, section, position,
				General.getText(clip, "clip-id", null), (linkURL != null) ? linkURL : (linkData != null) ? linkData.toString() : null);
	}

	public void tagLocalyticsEvent(String event) {
		Localytics.tagEvent(event);
	}

	// #endregion

	// #region Action bar

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		mMenu = menu;
		for (int i = 0; i < menu.size(); i++) {
			// Items whose action was never enabled stay hidden.
			menu.getItem(i).setVisible(mActions.get(menu.getItem(i).getItemId()));
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void setActionEnabled(int id, boolean enabled) {
		mActions.put(id, enabled);
		if (mMenu != null) {
			mMenu.findItem(id).setVisible(enabled);
		}
	}

	public void setClipListArtistActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_clip_list_artist, enabled);
	}

	public void setClipListActionEnabled(boolean enabled, boolean bookmarksEnabled) {
		setActionEnabled(R.id.main_action_clip_list, enabled);
		setActionEnabled(R.id.main_action_bookmarks, bookmarksEnabled);
	}

	public void setOutputRadioToHeadphonesActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_radio_headphones, enabled);
	}

	public void setOutputRadioToSpeakerActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_radio_speaker, enabled);
	}

	public void setSearchActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_search, enabled);
	}

	public void setOpenExternalActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_open_external, enabled);
	}

	public void setArtistListActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_artist_list, enabled);
	}

	public void setUpActionEnabled(boolean enabled) {
		setActionEnabled(R.id.main_action_up, enabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try { General.Log.v(String.valueOf(item.getTitle())); } catch (Exception e) { }
		int id = item.getItemId();
		Fragment current = currentFragment();
		// On the feed, home toggles the drawer; on any other screen it goes back.
		if (id == android.R.id.home && current instanceof FeedFragment) {
			if (isDrawerOpen()) closeDrawer(true);
			else openDrawer();
		} else if (id == android.R.id.home || id == R.id.main_action_up) {
			onBackPressed();
		} else if (id == R.id.main_action_clip_list || id == R.id.main_action_clip_list_artist || id == R.id.main_action_bookmarks) {
			displayClipFragment();
		} else if (id == R.id.main_action_artist_list) {
			displayArtistListFragment(new Bundle());
		} else if (id == R.id.main_action_radio_headphones || id == R.id.main_action_radio_speaker) {
			// The item on show names the output playing; choosing it switches to the other one.
			boolean speaker = (id == R.id.main_action_radio_headphones);
			// speaker is true when the headphones item was chosen.
			tuner().setSpeakerOutput(speaker);
			setOutputRadioToHeadphonesActionEnabled(!speaker);
			setOutputRadioToSpeakerActionEnabled(speaker);
		} else if (id == R.id.main_action_open_external && current != null) {
			// The screen on show must carry its page in the "url" argument.
			openCustomURLCommandOpenSite(current.getArguments().getString("url"), null, true, false);
		} else if (id == R.id.main_action_search) {
			onSearchRequested();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// #endregion

	// #region Navigation drawer

	public boolean isDrawerOpen() {
		return mDrawer.getVisibility() == View.VISIBLE;
	}

	public void openDrawer() {
		try { General.Log.v(); } catch (Exception e) { }
		mDrawer.setVisibility(View.VISIBLE);
	}

	/** The panel has no animation to run. */
	public void closeDrawer(boolean animate) {
		try { General.Log.v(); } catch (Exception e) { }
		mDrawer.setVisibility(View.GONE);
	}

	public void configureNavigationMenu(ArrayList<MenuDrawerItem> items, String title, boolean artistFeed, boolean enabled) {
		try { General.Log.v(title); } catch (Exception e) { }
		mDrawerItems.clear();
		mDrawerItems.addAll(items);
		List<String> titles = new ArrayList<String>();
		for (MenuDrawerItem item : items) {
			titles.add(item.getTitle());
		}
		mDrawerTitle.setText(title);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/** The items of a feed menu: {"items": [{"title", "on-click-custom-url"}, ...]}. */
	public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject menu) {
		List<MenuDrawerItem> items = new ArrayList<MenuDrawerItem>();
		JSONArray array = menu.optJSONArray("items");
		// A menu without "items" gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			items.add(new MenuDrawerItem(General.getText(item, "title"), General.getText(item, "on-click-custom-url")));
		}
		return items;
	}

	public MenuDrawerItem menuDrawerNielsonOptOutItem() {
		return new MenuDrawerItem(getString(R.string.main_menu_nielsen_opt_out), getString(R.string.main_menu_nielsen_opt_out_url));
	}

	public MenuDrawerItem menuDrawerQuantcastItem() {
		return new MenuDrawerItem(getString(R.string.main_menu_quantcast), getString(R.string.main_menu_quantcast_url));
	}

	// #endregion
}
