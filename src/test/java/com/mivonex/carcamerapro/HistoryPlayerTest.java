/*
 * Builds real recordings and GPX tracks before each test, then reaches the player the way a user
 * does. It opens the history screen from the main screen's history button, clicks the video's row
 * and starts the intent that row produces. play() also hands the TextureView a SurfaceTexture and
 * captures the MediaPlayer and GoogleMap the activity creates. The tests then inspect these for
 * playback, the track, the marker, the speed and the layout. Time is moved forward with settle, so
 * positions on the track follow playback time.
 */
package com.mivonex.carcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryActivity;
import com.mivonex.carcamerapro.recordHistory.TestRecordings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** Job 13: the history player, opened by a tap on a history row, on recordings and tracks made at run time. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPlayerTest {

    private Application app;
    private long plainStart, timelapseStart;
    private File plain, timelapse, noTrack;
    /**
     * Set by the ShadowMediaPlayer create listener in play(), so it always holds the last player
     * created, which changes after a pause and resume.
     */
    private MediaPlayer player;
    private ActivityController<HistoryPlayerActivity> controller;
    private HistoryPlayerActivity activity;
    private GoogleMap map;

    @Before
    public void makeRecordings() throws Exception {
        app = AppRunner.app();
        long now = TestRecordings.seconds(System.currentTimeMillis());
        // The three recordings start 1, 10 and 20 minutes before now and each lasts one minute, so
        // their times never overlap.
        plainStart = now - 60_000;
        timelapseStart = now - 600_000;
        // one-minute videos whose tracks have a fix a second (fix i at i m/s) for two minutes
        plain = TestRecordings.video(app, plainStart, null, false, 1000, 60_000);
        TestRecordings.gpx(app, plainStart, null, false, 120);
        timelapse = TestRecordings.video(app, timelapseStart, "0250", false, 1000, 60_000);
        TestRecordings.gpx(app, timelapseStart, "0250", false, 120);
        // noTrack gets no gpx call, so it has a video but no track.
        noTrack = TestRecordings.video(app, now - 1_200_000, null, false, 1000, 60_000);
    }

    private static void settle(long millis) {
        // Advances the main looper's clock by this span and runs everything due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** From the app's start: the history button, a tap on the video's row, the player's window drawn. */
    private void play(File video) {
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        RecordHistoryActivity history = Robolectric.buildActivity(RecordHistoryActivity.class,
                MainScreenSupport.pressHistoryButton()).setup().get();
        RecyclerView list = history.findViewById(R.id.record_history_recycler_view);
        int position = 0;
        while (!video.equals(RecordHistoryActivity.historyRows.get(position).videoFile)) position++;
        list.scrollToPosition(position);
        // The scroll and a short settle let the RecyclerView lay out and bind the row, because
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        settle(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        controller = Robolectric.buildActivity(HistoryPlayerActivity.class, intent).setup();
        activity = controller.get();

        TextureView texture = activity.findViewById(R.id.texture_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Robolectric does not make a TextureView's surface available on its own, so the test sets
        // one and calls the listener the activity registered.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives only through this callback, which fills the map field the tests read.
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        settle(50);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void touchVideo() {
        long now = SystemClock.uptimeMillis();
        view(R.id.texture_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        AppRunner.idle();
    }

    private MediaController mediaController() {
        // The MediaController shows in a window of its own rather than in the activity's view
        // tree, so every window known to the window manager shadow is searched.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            MediaController found = find(window, MediaController.class);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search of the view tree that returns the first view of the type, or null if
     * there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String speed() {
        return ((TextView) view(R.id.currentSpeedTextView)).getText().toString();
    }

    private static List<Double> latitudes(List<LatLng> points) {
        List<Double> latitudes = new ArrayList<>();
        for (LatLng point : points) latitudes.add(point.latitude);
        return latitudes;
    }

    @Test
    public void playsWithAMediaControllerAndTheTrackFollowsPlaybackOnTheMap() {
        play(plain);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(plain.getPath()), shadowOf(player).getDataSource());
        touchVideo();
        assertTrue(mediaController().isShowing());
        assertEquals(View.VISIBLE, view(R.id.playerResolutionButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.playerMapButton).getVisibility());

        List<Double> route = new ArrayList<>();
        // Fix i sits at latitude 52 + i/1000, so the whole two-minute, 120-fix track is drawn even
        // though the video lasts one minute.
        for (int i = 0; i < 120; i++) route.add(52 + i / 1000d);
        assertEquals(route, latitudes(map.getPolylines().get(0).getPoints()));
        assertEquals(View.VISIBLE, view(R.id.currentSpeedTextView).getVisibility());

        settle(9_500); // 9.5 s of playback: the next fix is that of second 10 (10 m/s), the marker on the one before
        // 10 m/s times 3.6 is 36.0 km/h; waitUntil allows for the text updating a little after the
        // settle.
        AppRunner.waitUntil(() -> speed().equals("36.0  km/h"));
        assertEquals(52.009, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void aPauseThatKeepsTheSurfacePlaysOnWithOneSetOfMapOptions() {
        play(plain);
        MediaPlayer paused = player;
        // The surface is kept across pause and resume, yet a new player is created and plays. The
        // option list must still have 9 entries, none added twice.
        controller.pause().resume();
        settle(50);
        assertTrue(player != paused && player.isPlaying());
        assertEquals(9, ((ViewGroup) view(R.id.playerMapOptionsLayout)).getChildCount());
    }

    @Test
    public void aTimelapsePlaybackTimeIsScaledOnTheTrack() {
        // Extra GPS data is switched on so latitude and altitude are shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_settings_use_additional_gps_data), true).commit();
        play(timelapse);
        // the media controller seeks to 9.7 s of a 2.5x timelapse: 24.25 s into the drive
        activity.seekTo(9_700);
        settle(50);
        // At 24.25 s the marker sits on fix 24, at latitude 52.024.
        assertEquals(52.024, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The next fix, number 25, gives 25 m/s, which is 90.0 km/h, and its latitude 52.025
        // printed with six decimals.
        AppRunner.waitUntil(() -> speed().equals("90.0  km/h"));
        assertEquals(View.VISIBLE, view(R.id.gpsDataValuesLayout).getVisibility());
        assertEquals("52.025000", ((TextView) view(R.id.mainLatitudeTv)).getText().toString());
        assertEquals("125.00", ((TextView) view(R.id.mainAltitudeTv)).getText().toString());
    }

    @Test
    public void withoutATrackThereIsNoMapButtonNorSpeed() {
        play(noTrack);
        assertTrue(player.isPlaying());
        touchVideo();
        assertEquals(View.VISIBLE, view(R.id.playerResolutionButton).getVisibility());
        // Without a track, the map button and the speed become INVISIBLE and keep their space,
        // while the map layout is GONE.
        assertEquals(View.INVISIBLE, view(R.id.playerMapButton).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.currentSpeedTextView).getVisibility());
        assertEquals(View.GONE, view(R.id.mapFragmentLayout).getVisibility());
    }

    @Test
    public void mapOptionsChangeTheLayout() {
        play(plain);
        ViewGroup options = view(R.id.playerMapOptionsLayout);
        View mapLayout = view(R.id.mapFragmentLayout);
        View texture = view(R.id.texture_view);
        assertEquals(View.GONE, mapLayout.getVisibility());
        view(R.id.playerMapButton).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        // Off, on top 1/6, 1/3, 1/2, 2/3, resize 1/3, 1/2, 2/3, map only
        assertEquals(9, options.getChildCount());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        options.getChildAt(6).performClick(); // resize 1/2: the video shrinks to one half, the map takes the other
        // settle gives the layout change a second on the main looper before the checks.
        settle(1000);
        assertEquals(View.INVISIBLE, options.getVisibility());
        assertEquals(View.VISIBLE, mapLayout.getVisibility());
        // Half of the display's height, read from the same window manager, in whole pixels by
        // integer division.
        assertEquals(metrics.heightPixels / 2, mapLayout.getLayoutParams().height);
        // The video is shrunk by a vertical scale of 0.5.
        assertEquals(0.5f, texture.getScaleY(), 1e-6);

        // Choosing an option hides the list, so each new choice reopens it with the map button
        // first.
        view(R.id.playerMapButton).performClick();
        options.getChildAt(8).performClick(); // map only
        settle(1000);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mapLayout.getLayoutParams().height);

        view(R.id.playerMapButton).performClick();
        options.getChildAt(0).performClick(); // off
        settle(1000);
        assertEquals(View.GONE, mapLayout.getVisibility());
        // Off puts the scale back to 1 and hides the map layout again.
        assertEquals(1f, texture.getScaleY(), 1e-6);
    }
}
