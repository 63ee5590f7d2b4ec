package com.miravo.clip.library.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.miravo.audio.library.service.AutoHarness;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.library.LocalModel;
import com.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The tiled station KJAZ's clips through FeedGridViewAdapter with the feed screen's real fragment. */
@RunWith(RobolectricTestRunner.class)
public class FeedGridViewAdapterTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        // Points the app's server setting at this run's server, whose port is picked anew at each
        // start.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        AutoHarness.idle(10, 20);
    }

    @Test
    public void clipsBecomeGridCellsAndAdRowsTheFragmentsAdView() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("station", "KJAZ");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A one-element array, since the lambda below can only assign through an effectively final
        // local.
        FeedFragment[] fragment = new FeedFragment[1];
        // The feed screen loads the ad of its native ad clip x5 as it shows the feed.
        AutoHarness.waitFor(() -> (fragment[0] = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)) != null
                && fragment[0].isGridViewEnabled() && fragment[0].getAdView("x5") != null);
        View adView = fragment[0].getAdView("x5");
        // In the app one adapter shows the feed: the screen's own list steps aside and lets go of the ad view.
        fragment[0].getView().findViewById(R.id.playlist).setVisibility(View.GONE);
        // ViewGroup.addView throws if the child still has a parent, so without this the grid could
        // not take the ad view.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        // The station's clips as the server gives them to the feed: songs, a featured clip, an audio clip, x5.
        JSONArray chits = new JSONObject(new String(new URL(server.baseUrl() + "content/stream?feed_code=KJAZ").openStream().readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("chits");
        FeedGridViewAdapter adapter = new FeedGridViewAdapter(activity, 0, fragment[0]);
        for (int i = 0; i < chits.length(); i++) {
            adapter.add(new FeedStreamJSONObject(chits.getJSONObject(i).toString()));
        }
        GridView grid = new GridView(activity);
        grid.setNumColumns(2);
        grid.setAdapter(adapter);
        // A GridView only makes children for rows in view; the 20000 px height keeps every row
        // laid out, so child i shows clip i.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 20000);
        // Cells bind their clips on the looper.
        AutoHarness.idle(3, 10);

        assertEquals(chits.length(), grid.getChildCount());
        int ads = 0;
        for (int i = 0; i < chits.length(); i++) {
            View row = grid.getChildAt(i);
            if ("x5".equals(chits.getJSONObject(i).getString("clip-id"))) {
                // The ad clip's row is the fragment's own ad view, not a new cell.
                assertSame(adView, row);
                ads++;
            } else {
                assertTrue(row instanceof FeedStreamGridViewCell);
                assertEquals(chits.getJSONObject(i).getString("clip-title"), ((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        // Exactly one x5 row, so a duplicated or lost ad row fails here.
        assertEquals(1, ads);
    }
}
