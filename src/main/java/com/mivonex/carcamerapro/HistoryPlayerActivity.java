/*
 * Plays a recorded video on a TextureView and, when a GPX file comes with it, keeps a map, a speed
 * readout and optional coordinate readouts in step with the playback position. onCreate gathers
 * the video path, GPX points, recording start time and timelapse factor from the intent or from
 * saved state. Once the surface exists a MediaPlayer is built, and onPrepared sizes the picture,
 * builds the map options, starts playback and a one-second GPS timer that maps each position to a
 * track time. Map option buttons resize the map pane and scale or shift the video. onPause saves
 * the position, releases the player and stops both timers.
 */
package com.mivonex.carcamerapro;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.MapFragment;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.gps.RouteTracker;
import com.mivonex.carcamerapro.gpx.GpxReader;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.ErrorLogger;
import com.mivonex.carcamerapro.util.PreferenceStore;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own MediaController.MediaPlayerControl, so the on-screen controller drives
 * mediaPlayer through the methods below, most of which log an IllegalStateException instead of
 * letting it escape.
 */
public class HistoryPlayerActivity extends FragmentActivity implements
        TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {

    private TextureView textureView;
    /**
     * Built anew in onSurfaceTextureAvailable, from either the surface callback or onResume, and
     * released in onPause; the field keeps pointing at the released player until the next build.
     */
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Filesystem path of the video, taken from the video_file extra and carried across recreation
     * in saved state; while it is null no player is created.
     */
    private String videoUrl;
    /**
     * Playback position in milliseconds captured in onPause; onPrepared seeks to it only when it
     * is nonzero, so exactly 0 means playing from the start.
     */
    private int savedPosition;
    /**
     * Set in onPause and cleared in onResume; it is read on the Timer threads as well as the main
     * thread, and keeps timer tasks and getCurrentPosition away from the player while the activity
     * is paused.
     */
    private boolean isPaused;
    /**
     * Static, so it outlives the activity instance: on recreation from saved state the points are
     * not read again and the list held from before is reused, while a fresh launch overwrites it,
     * with null when there is no gpx_file extra.
     */
    private static List<Location> gpsPoints;

    /**
     * Factor from playback milliseconds to recording milliseconds; -1 and 0 both make the GPS
     * lookups use the playback position unscaled. On a fresh launch it is only read from the file
     * when isTimelapseComputed is true, otherwise it keeps the float default 0.
     */
    private float timelapseMultiplier;
    /**
     * Recording start time in milliseconds, added to the (scaled) playback position to get the
     * time looked up on the track; -1 turns those lookups off.
     */
    private long startDate;
    /**
     * True selects the periodic GPS timer and track refresh after seeks; false leaves onPrepared
     * making only one lookup at the starting position. Defaults to true when there are no extras
     * or no saved value.
     */
    private boolean isTimelapseComputed;

    /**
     * Created only when gpsPoints is non-null, so every use checks it for null.
     */
    private RouteTracker gpsTrack;

    private TextView speedTextView;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    private TextView altitudeTextView;
    private TextView bearingTextView;

    private MapFragment mapFragment;

    /**
     * A cancelled java.util.Timer cannot schedule again, so each start method creates a fresh
     * Timer and the cancel methods leave the old one dead.
     */
    private Timer gpsUpdateTimer;
    private Timer hideControlsTimer;
    /**
     * Unit code handed to AppUtils.formatSpeed; parsed from the stored preference string, or 0
     * when the preference is null.
     */
    private int speedUnits;
    /**
     * When true and a track exists, the latitude, longitude, altitude and bearing rows are shown
     * next to the speed.
     */
    private boolean additionalGpsData = false;
    /**
     * 0 when the video is wider than tall, 1 otherwise, so a square video counts as 1; set in
     * onPrepared.
     */
    private int videoOrientation;
    /**
     * 0 for landscape, 1 for portrait, read once in onCreate and compared with videoOrientation to
     * pick the map options and the layout method.
     */
    private int screenOrientation;

    /**
     * Holds the map fragment; starts GONE and is resized by applyMapLayout and applyMapLayoutAlt.
     */
    private LinearLayout mapFragmentLayout;
    /**
     * Row of map mode buttons, rebuilt by buildMapOptions and toggled by the map button.
     */
    private LinearLayout mapOptionsLayout;
    private ImageTextView resolutionButton;
    private ImageTextView mapButton;

    private ViewGroup gpsHeadersLayout;
    private ViewGroup gpsValuesLayout;

    /**
     * On recreation every field but gpsPoints comes back from the bundle; on a fresh launch the
     * video_file and gpx_file extras are read, the start time and timelapse factor are derived
     * from the video file, and the speed-unit and extra-GPS preferences are loaded. initViews must
     * run before startGpsTrack, because it finds the mapFragment that RouteTracker is given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File videoFile = null;
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("current_position", 0);
            startDate = savedInstanceState.getLong("start_date", -1);
            timelapseMultiplier = savedInstanceState.getFloat("timelapse_multiplier", -1);
            videoUrl = savedInstanceState.getString("video_url", null);
            // A bundle without this key restores the timelapse path, the same default a fresh
            // launch uses.
            isTimelapseComputed = savedInstanceState.getBoolean("is_timelapse_computed", true);
            speedUnits = savedInstanceState.getInt("units_of_speed", 0);
            additionalGpsData = savedInstanceState.getBoolean("additional_gps_data", false);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The extras carry java.io.File objects, which are Serializable.
                videoFile = (File) extras.getSerializable("video_file");
            }
            if (videoFile != null) {
                videoUrl = videoFile.getPath();
            }
            File gpsFile = null;
            if (extras != null) {
                gpsFile = (File) extras.getSerializable("gpx_file");
            }
            if (gpsFile != null) {
                // The whole GPX file is parsed here, on the main thread, before the layout is set.
                gpsPoints = GpxReader.read(gpsFile);
            } else {
                gpsPoints = null;
            }
            // With no extras at all the timelapse path is assumed; otherwise the extra decides and
            // defaults to true.
            isTimelapseComputed = extras == null || extras.getBoolean("is_timelapse_computed", true);
            // The start time comes from the video file, not from the GPX data, so both files must
            // describe the same recording for the lookups to line up.
            startDate = RecordingFiles.getRecordingTimeMillis(videoFile);
            if (isTimelapseComputed)
                timelapseMultiplier = RecordingFiles.getTimelapseInterval(videoFile);
            // The preference is kept as a string holding an integer; a null preference gives unit
            // 0.
            speedUnits = PreferenceStore.getSpeedUnits(this) != null ? Integer.parseInt(PreferenceStore.getSpeedUnits
                    (this)) : 0;
            additionalGpsData = PreferenceStore.isAdditionalGpsDataUsed(this);
        }

        AppUtils.keepScreenOn(this);

        setContentView(R.layout.activity_history_player);

        textureView = findViewById(R.id.texture_view);
        speedTextView = findViewById(R.id.currentSpeedTextView);

        mediaController = new MediaController(this);

        // Registered before the surface exists, so onSurfaceTextureAvailable builds the player
        // once layout creates the surface.
        textureView.setSurfaceTextureListener(this);
        initViews();

        // Uses the static list, so a recreated activity rebuilds its RouteTracker from the points
        // kept from before.
        if (gpsPoints != null) {
            startGpsTrack(gpsPoints);
        }

        //detect device's orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //LANDSCAPE VIEW
            screenOrientation = 0;
        } else {
            //PORTRAIT VIEW
            screenOrientation = 1;
        }

    }

    @Override
    protected void onPause() {
        // Set first, so timer tasks and getCurrentPosition stop reading the player before it is
        // stopped and released below.
        isPaused = true;
        if (mediaController != null) {
            // Hidden before the release so the controller's progress updates stop with the player.
            mediaController.hide();
        }
        if (mediaPlayer != null) {
            try {
                // Read before stop so the next player's onPrepared can seek back to this spot.
                savedPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                ErrorLogger.log("Caught IllegalStateException when onPause() " +
                        "mediaPlayer.getCurrentPosition(): " + ex);
            }
            // Released even when the player never prepared and stop failed.
            mediaPlayer.release();
        }

        // Both timers die here; onPrepared starts new ones after the player is rebuilt.
        cancelGpsUpdateTimer();
        cancelHideTimer();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the player is rebuilt so getCurrentPosition and the timer tasks read the
        // player again.
        isPaused = false;
        // A surface that stayed available through the pause gives no new callback, so the player
        // released in onPause is built again here.
        if (mediaPlayer != null && textureView.isAvailable()) {
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // savedPosition is what the latest onPause captured, not a fresh reading of the player;
        // gpsPoints is not written because it survives in its static field.
        savedInstanceState.putInt("current_position", savedPosition);
        savedInstanceState.putLong("start_date", startDate);
        savedInstanceState.putFloat("timelapse_multiplier",
                timelapseMultiplier);
        savedInstanceState.putString("video_url", videoUrl);
        savedInstanceState.putBoolean("is_timelapse_computed",
                isTimelapseComputed);
        savedInstanceState.putInt("units_of_speed", speedUnits);
        savedInstanceState.putBoolean("additional_gps_data", additionalGpsData);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Called by the controller's play button; a player in a state that rejects start throws
     * IllegalStateException, which is logged and swallowed.
     */
    @Override
    public void start() {
        try {
            mediaPlayer.start();
        } catch (IllegalStateException ex) {
            ErrorLogger.log("Caught IllegalStateException when start() " +
                    "mediaPlayer.start();: " + ex);
        }

    }

    /**
     * Not wrapped in a try block, so an IllegalStateException from the player reaches the caller.
     */
    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * Returns 0 when there is no player or the player rejects the query, and the controller then
     * shows a length of 0.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            try {
                duration = mediaPlayer.getDuration();
            } catch (IllegalStateException ex) {
                ErrorLogger.log("Caught IllegalStateException when getDuration() " +
                        "mediaPlayer.getDuration(): " + ex);
            }
        }
        return duration;
    }

    /**
     * Reports 0 while the activity is paused, so callers of this method do not query the player
     * that onPause stopped and released.
     */
    @Override
    public int getCurrentPosition() {
        int position = 0;
        if (!isPaused) {
            if (mediaPlayer != null) {
                try {
                    position = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException ex) {
                    ErrorLogger.log("Caught IllegalStateException when getCurrentPosition() " +
                            "mediaPlayer.getCurrentPosition(): " + ex);
                }
            }
        }
        return position;
    }

    @Override
    public void seekTo(int pos) {
         try {
             mediaPlayer.seekTo(pos);
         } catch (IllegalStateException ex) {
             ErrorLogger.log("Caught IllegalStateException when seekTo() " +
                     "mediaPlayer.seekTo(pos): " + ex);
         }
    }

    /**
     * Answers false when the player rejects the query; the GPS timer relies on this to skip ticks.
     */
    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            isPlaying = mediaPlayer.isPlaying();
        } catch (IllegalStateException ex) {
            ErrorLogger.log("Caught IllegalStateException when isPlaying() " +
                    "mediaPlayer.isPlaying(): " + ex);
        }
        return isPlaying;
    }

    /**
     * No buffering is reported; the source is a local file path.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * With this and both seek methods returning true, the controller offers pause and seeking in
     * both directions.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Not wrapped; reads straight from mediaPlayer.
     */
    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }


    /**
     * Runs when the TextureView's surface is ready and from onResume when the surface survived the
     * pause. prepare is synchronous, so the file is opened on the main thread before the listeners
     * are attached. If any step throws, the stack trace is printed and a short toast shown, and
     * the listeners after the failing call are never set.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the SurfaceTexture so MediaPlayer can render into the TextureView.
        Surface textureSurface = new Surface(surface);
        if (videoUrl != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.setSurface(textureSurface);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.toast_something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once it is destroyed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Classifies the video orientation, labels the resolution button, wires the controller, fits
     * the picture, shows or hides the map controls, installs the tap handler, restores the saved
     * position and starts playback. videoOrientation is set before refreshMapState because
     * buildMapOptions compares it with screenOrientation to choose which modes to offer.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        if (mp.getVideoWidth() > mp.getVideoHeight()) {
            videoOrientation = 0;
        } else {
            videoOrientation = 1;
        }

        //set resolution button state
        int height = mp.getVideoHeight();
        int width = mp.getVideoWidth();
        resolutionButton.setText(getString(R.string.button_resolution));
        resolutionButton.setLines("" + width, "x", "" + height);

        if (mediaController != null) {
            // The controller calls back into this activity, which forwards to mediaPlayer.
            mediaController.setMediaPlayer(HistoryPlayerActivity.this);
            mediaController.setAnchorView(textureView);
            mediaController.setEnabled(true);
        }

        fitVideoToAspect(mp.getVideoWidth(), mp.getVideoHeight());

        refreshMapState();

        // Each tap toggles: a showing controller is hidden together with the function buttons;
        // otherwise, unless paused, both are shown and the three-second hide countdown restarts.
        // The map options row is closed either way, and returning false lets the event continue to
        // the view's own handling.
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mediaController != null && mediaController.isShowing()) {
                    mediaController.hide();
                    hideFunctionButtons();
                } else {
                    if (mediaController != null && !isPaused) {
                        mediaController.show();
                        showFunctionButtons();
                        cancelHideTimer();
                        startHideTimer();
                    }
                }
                hideSpeedOptions();
                return false;
            }
        });
        // A nonzero restore triggers onSeekComplete, which refreshes the track at the restored
        // time.
        if (savedPosition != 0) {
            mediaPlayer.seekTo(savedPosition);
        }

        // mediaPlayer is the same object as mp here, because the field was assigned before
        // prepare.
        mediaPlayer.start();
        // Hides the function buttons three seconds into playback unless a tap restarts the
        // countdown.
        startHideTimer();

        // Timelapse-computed recordings get the one-second timer; otherwise one lookup is made at
        // startDate plus the current position, and its returned Location is not used here.
        if (isTimelapseComputed) {
            startGpsUpdates();
        } else {
            if (gpsTrack != null && mediaPlayer != null) {
                gpsTrack.getLocationAtTime(startDate + mediaPlayer.getCurrentPosition());
            }
        }
    }

    /**
     * Stopping the timer at the end leaves the last speed and coordinates on screen.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelGpsUpdateTimer();
    }

    /**
     * Refreshes the track right after a seek instead of waiting for the next tick. With startDate
     * 1,000,000, position 5,000 and factor 2.5 the lookup time is 1,012,500; with a factor of 0 or
     * -1 the same seek looks up 1,005,000. The returned Location is not used here.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (isTimelapseComputed && gpsTrack != null && startDate != -1) {
            if (timelapseMultiplier != -1 && timelapseMultiplier != 0) {
                gpsTrack.getLocationAtTime(startDate + (long)(mp.getCurrentPosition() * timelapseMultiplier));
            } else {
                gpsTrack.getLocationAtTime(startDate + mp.getCurrentPosition());
            }
        }
    }

    /**
     * Hands the points and the map fragment to a new RouteTracker, then builds its client before
     * connecting it.
     */
    private void startGpsTrack(List<Location> gpsPoints) {
        if (gpsPoints != null) {
            gpsTrack = new RouteTracker(this, mapFragment, gpsPoints);
            gpsTrack.buildClient();
            gpsTrack.connectClient();
        }
    }

    /**
     * Finds the map and GPS views, wires the map button to toggle the options row and keeps the
     * map container GONE until a mode is picked. mapFragment comes from getFragmentManager, the
     * platform manager rather than the support one, matching the platform MapFragment type it is
     * cast to.
     */
    private void initViews() {
        mapButton = findViewById(R.id.playerMapButton);
        resolutionButton = findViewById(R.id.playerResolutionButton);
        mapOptionsLayout = findViewById(R.id.playerMapOptionsLayout);
        mapFragmentLayout = findViewById(R.id.mapFragmentLayout);

        gpsHeadersLayout = findViewById(R.id.gpsDataHeadersLayout);
        gpsValuesLayout = findViewById(R.id.gpsDataValuesLayout);
        latitudeTextView = findViewById(R.id.mainLatitudeTv);
        longitudeTextView = findViewById(R.id.mainLongitudeTv);
        altitudeTextView = findViewById(R.id.mainAltitudeTv);
        bearingTextView = findViewById(R.id.mainBearingTv);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapOptionsLayout.isShown()) {
                    mapOptionsLayout.setVisibility(LinearLayout.INVISIBLE);
                } else {
                    hideSpeedOptions();
                    mapOptionsLayout.setVisibility(LinearLayout.VISIBLE);
                }
            }
        });
        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragmentLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * With no points the map button and speed text are hidden, and since showFunctionButtons and
     * hideFunctionButtons skip the map button in that case it stays hidden.
     */
    private void refreshMapState() {
        //set map button labels
        if (gpsPoints == null) {
            mapButton.setVisibility(View.INVISIBLE);
            speedTextView.setVisibility(View.INVISIBLE);
        } else {
            setMapButtonLabels(mapButton);
            buildMapOptions();
            speedTextView.setVisibility(View.VISIBLE);
            if (additionalGpsData) {
                showGpsData();
            }
        }
    }
    /**
     * Puts the map button in its off state; applyMapLayout later swaps in the chosen mode's
     * labels.
     */
    private void setMapButtonLabels(ImageTextView button) {
        button.setText(getString(R.string.button_map));
        button.setBigText(getString(R.string.button_map_off));
    }

    /**
     * One-shot task after 3000 ms that skips the hide while paused; the view change is posted to
     * the main thread because the task runs on the Timer thread.
     */
    private void startHideTimer() {
        hideControlsTimer = new Timer();
        hideControlsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideFunctionButtons();
                        }
                    });
                }
            }
        }, 3000);
    }

    /**
     * Fires once a second at a fixed rate, starting at once (delay 0). Each tick turns the
     * playback position into a track time and shows the speed and, through setGpsTexts, the
     * coordinates. With startDate 1,000,000 ms, position 8,000 ms and factor 4 the lookup time is
     * 1,032,000 ms.
     */
    private void startGpsUpdates() {
        gpsUpdateTimer = new Timer();
        gpsUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isPaused) {
                    // Runs on the Timer thread, so UI work is posted to the main thread. isPaused
                    // is checked again there because onPause can run between the two checks; a
                    // player released in between answers false through isPlaying().
                    if (isPlaying() && gpsTrack != null && startDate != -1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isPaused) {
                                    Location location = null;
                                    // A factor of -1 or 0 means one playback millisecond counts as
                                    // one recording millisecond.
                                    if (timelapseMultiplier != -1 && timelapseMultiplier != 0) {
                                        location = gpsTrack.getLocationAtTime(startDate +
                                                (long)(mediaPlayer.getCurrentPosition() * timelapseMultiplier));
                                    } else {
                                        location = gpsTrack.getLocationAtTime(startDate + mediaPlayer.getCurrentPosition());
                                    }
                                    if (location != null) {
                                        // The raw Location speed and the unit code go to
                                        // AppUtils.formatSpeed for display.
                                        speedTextView.setText(AppUtils.formatSpeed(location.getSpeed(), speedUnits));
                                        // %f prints six decimals and %.2f two, in the device
                                        // locale, so a German locale writes 52,520008 rather than
                                        // 52.520008.
                                        setGpsTexts(String.format(Locale.getDefault(),"%f",location.getLatitude()),
                                                String.format(Locale.getDefault(),"%f",location.getLongitude()),
                                                String.format(Locale.getDefault(),"%.2f",location.getAltitude()),
                                                String.format(Locale.getDefault(),"%.2f",location.getBearing()));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Cancels the pending hide and purges its queue; startHideTimer must then build a new Timer.
     */
    private void cancelHideTimer() {
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
            hideControlsTimer.purge();
        }
    }

    /**
     * Stops the periodic GPS updates; a later startGpsUpdates needs a new Timer.
     */
    private void cancelGpsUpdateTimer() {
        if (gpsUpdateTimer != null) {
            gpsUpdateTimer.cancel();
            gpsUpdateTimer.purge();
        }
    }

    private void buildMapOptions() {
        // When the video and screen orientations match, the map can sit on top of the video or
        // share the screen with it. When they differ, only the sharing modes and map-only are
        // offered. Modes 1 and 8 are not added here. The buttons of an earlier onPrepared go first.
        mapOptionsLayout.removeAllViews();
        if (videoOrientation == screenOrientation) {
            addMapOptionButton(10, getString(R.string.button_map), getString(R.string.button_map_off));
            addMapOptionButton(0, getString(R.string.button_map_on_top), "1/6");
            addMapOptionButton(2, getString(R.string.button_map_on_top), "1/3");
            addMapOptionButton(3, getString(R.string.button_map_on_top), "1/2");
            addMapOptionButton(4, getString(R.string.button_map_on_top), "2/3");
            addMapOptionButton(9, getString(R.string.button_map_resize), "1/3");
            addMapOptionButton(7, getString(R.string.button_map_resize), "1/2");
            addMapOptionButton(6, getString(R.string.button_map_resize), "2/3");
            addMapResizeOption(R.drawable.ic_map_black_48dp, 5, getString(R.string.button_map_only));
        } else {
            // Same modes as the first branch without the overlay modes 0, 2, 3 and 4.
            addMapOptionButton(10, getString(R.string.button_map), getString(R.string.button_map_off));
            addMapOptionButton(9, getString(R.string.button_map_resize), "1/3");
            addMapOptionButton(7, getString(R.string.button_map_resize), "1/2");
            addMapOptionButton(6, getString(R.string.button_map_resize), "2/3");
            addMapResizeOption(R.drawable.ic_map_black_48dp, 5, getString(R.string.button_map_only));

        }
    }

    /**
     * Image-free button whose mode, main text and big text are captured in its listener and copied
     * onto the map button when clicked; orientation is tested again at click time to pick the
     * layout method.
     */
    private void addMapOptionButton(final int mode, final String mainText, final String bigText) {
        ImageTextView button = createOptionButton(mapOptionsLayout, 0, mainText, bigText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoOrientation == screenOrientation) {
                    applyMapLayout(0, mode, mainText, bigText);
                } else {
                    applyMapLayoutAlt(0, mode, mainText, bigText);
                }
            }
        });
    }

    /**
     * Image button without big text; its image id is passed on so the map button shows the icon of
     * the chosen mode.
     */
    private void addMapResizeOption(final int image, final int mode, final String text) {
        ImageTextView button = createOptionButton(mapOptionsLayout, image, text, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoOrientation == screenOrientation) {
                    applyMapLayout(image, mode, text, null);
                } else {
                    applyMapLayoutAlt(image, mode, text, null);
                }
            }
        });
    }

    /**
     * In landscape each button is given the function_button_width dimension as its width and wraps
     * its height; in portrait the same dimension becomes its height and the width wraps.
     */
    private ImageTextView createOptionButton(ViewGroup layout, final int image, final String text,
                                             String bigText) {
        ImageTextView button = new ImageTextView(this, image, text, bigText);
        layout.addView(button,
                //detect device's orientation
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        //LANDSCAPE VIEW
                        ? new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.function_button_width),
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                        //PORTRAIT VIEW
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelSize(R.dimen.function_button_width)));
        return button;
    }

    /**
     * Called from the GPS timer's main-thread task with already formatted strings.
     */
    void setGpsTexts(String latitude, String longitude, String altitude, String bearing) {
        latitudeTextView.setText(latitude);
        longitudeTextView.setText(longitude);
        altitudeTextView.setText(altitude);
        bearingTextView.setText(bearing);
    }

    /**
     * Called only when additionalGpsData is set; nothing here hides the rows again.
     */
    void showGpsData() {
        gpsHeadersLayout.setVisibility(LinearLayout.VISIBLE);
        gpsValuesLayout.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * The map button is only shown back when a track exists.
     */
    private void showFunctionButtons() {
        resolutionButton.setVisibility(View.VISIBLE);
        if (gpsPoints != null) {
            mapButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the map options row when it is on screen; isShown is true only when the view and all
     * its ancestors are visible.
     */
    private void hideSpeedOptions() {
        if (mapOptionsLayout.isShown()) {
            mapOptionsLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void hideFunctionButtons() {
        resolutionButton.setVisibility(View.INVISIBLE);
        if (gpsPoints != null) {
            mapButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fits the video inside the TextureView at its own aspect ratio and centres it. A 1080 by 1920
     * view with a 1920 by 1080 video gives ratio 0.5625, height 607, scale 1 by 0.316 and a 656 px
     * shift down. A 1920 by 1080 view with a 1080 by 1920 video gives ratio about 1.778, width 607
     * and a 656 px shift right.
     */
    private void fitVideoToAspect(int videoWidth, int videoHeight) {

        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth, newHeight;
        // If the full-width picture fits vertically it spans the width, otherwise it spans the
        // height.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // setScale replaces whatever getTransform copied into the matrix, so the result depends
        // only on the sizes computed here; scaling is about the origin and the offset is applied
        // after it.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }

    /**
     * Used when video and screen orientation agree. It closes the options row, copies the chosen
     * label onto the map button, reads the display size and sizes the map container for the mode.
     * Modes 0 to 4 restore the video to full size, modes 6 to 9 scale it and push it to the left
     * or top edge, mode 5 fills the screen with the map without touching the video, and mode 10
     * hides the map and restores the video.
     */
    public void applyMapLayout(int image, int mode, String mainText, String bigText) {
        mapOptionsLayout.setVisibility(View.INVISIBLE);

        if (image != 0) {
            mapButton.setImage(image);
            mapButton.setText(mainText);
        } else {
            mapButton.setText(mainText);
            mapButton.setBigText(bigText);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ViewGroup.LayoutParams layoutParams = mapFragmentLayout.getLayoutParams();

        switch (mode) {
            case 0:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                resetVideoTransform();
                // Each side is divided by 2.4495, so a 1080 by 2340 display gives a 440 by 955
                // map.
                layoutParams.width = (int)(metrics.widthPixels / 2.4495f);
                layoutParams.height = (int)(metrics.heightPixels / 2.4495f);
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 1:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                resetVideoTransform();
                // Unlike the other modes, this one reads screenOrientation from onCreate instead
                // of the current configuration.
                if (screenOrientation == 0) {
                    layoutParams.width = metrics.widthPixels / 2;
                    layoutParams.height = metrics.heightPixels / 2;
                } else {
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 4;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 2:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                resetVideoTransform();
                //detect device's orientation
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 3;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 3;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 3:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                resetVideoTransform();
                //detect device's orientation
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 2;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 2;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 4:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                resetVideoTransform();
                //detect device's orientation
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 3 * 2;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 3 * 2;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 5:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 6:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    shiftVideoLeftThird();
                } else {
                    shiftVideoUpThird();
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 3 * 2;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 3 * 2;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 7:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    shrinkVideoHalfWidth();
                } else {
                    shrinkVideoHalfHeight();
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 2;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 2;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 8:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    shiftVideoLeftQuarter();
                } else {
                    shiftVideoUpQuarter();
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 4;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 4;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 9:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    shiftVideoLeftTwoThirds();
                } else {
                    shiftVideoUpTwoThirds();
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 3;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 3;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 10:
                // Hides the map and brings the video back to full size.
                hideMapFragment();
                resetVideoTransform();
                break;
        }

    }
    /**
     * Used when the video and screen orientations differ. The video keeps its scale and only
     * slides left on a landscape screen or up on a portrait one by a fixed fraction of the
     * display, while the map container takes its mode's share. On a 2340 px wide landscape display
     * mode 9 slides the video 390 px and gives the map 780 px.
     */
    public void applyMapLayoutAlt(int image, int mode, String mainText, String bigText) {

        mapOptionsLayout.setVisibility(View.INVISIBLE);

        if (image != 0) {
            mapButton.setImage(image);
            mapButton.setText(mainText);
        } else {
            mapButton.setText(mainText);
            mapButton.setBigText(bigText);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ViewGroup.LayoutParams layoutParams = mapFragmentLayout.getLayoutParams();

        switch (mode) {
            case 5:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 6:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    // Slides by a third of the display while the map takes two thirds.
                    textureView.animate().translationX(-metrics.widthPixels / 3).start();
                } else {
                    textureView.animate().translationY(-metrics.heightPixels / 3).start();
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 3 * 2;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 3 * 2;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 7:
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    // Slides by a quarter of the display while the map takes half.
                    textureView.animate().translationX(-metrics.widthPixels / 4).start();
                } else {
                    textureView.animate().translationY(-metrics.heightPixels / 4).start();
                }
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 2;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 2;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 8:
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    // Slides by a quarter of the display while the map takes a quarter.
                    textureView.animate().translationX(-metrics.widthPixels / 4).start();
                } else {
                    textureView.animate().translationY(-metrics.heightPixels / 4).start();
                }
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 4;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 4;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 9:
                mapFragmentLayout.setVisibility(LinearLayout.GONE);
                //sdetect devices's orientation
                if (screenOrientation == 0) {
                    textureView.animate().translationX(-metrics.widthPixels / 6).start();
                } else {
                    textureView.animate().translationY(-metrics.heightPixels / 6).start();
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //LANDSCAPE VIEW
                    layoutParams.width = metrics.widthPixels / 3;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    //PORTRAIT VIEW
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = metrics.heightPixels / 3;
                }
                mapFragmentLayout.setLayoutParams(layoutParams);
                mapFragmentLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case 10:
                // Only translation is reset; this method never changes scaleX or scaleY, so there
                // is no scale to restore.
                textureView.animate().translationX(0).translationY(0).start();
                hideMapFragment();
                break;
        }

    }

    /**
     * GONE rather than INVISIBLE, so the container gives its space back to the layout.
     */
    public void hideMapFragment() {
        mapFragmentLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * Animates the view's scale and translation properties back; the content matrix set by
     * fitVideoToAspect is a separate transform and stays as it is.
     */
    public void resetVideoTransform() {
        textureView.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).start();
    }

    /**
     * Scaling to a third about the default centre pivot leaves the top edge a third of the height
     * down, and moving up by that third puts it flush with the top; a 1920 px height gives a 640
     * px lift.
     */
    public void shiftVideoUpThird() {
        int height = textureView.getHeight() / 3;
        textureView.animate().scaleX(0.33333334f).scaleY(0.33333334f).translationY(-height).start();
    }

    /**
     * Same as shiftVideoUpThird along the width: a 1080 px width is scaled to 360 px and moved 360
     * px left, flush with the left edge.
     */
    public void shiftVideoLeftThird() {
        int width = textureView.getWidth() / 3;
        textureView.animate().scaleX(0.33333334f).scaleY(0.33333334f).translationX(-width).start();
    }

    /**
     * Half scale about the centre leaves a quarter of the width on each side; for 1080 px the
     * shift is 540 - 270 = 270 px, which puts the video flush with the left edge.
     */
    public void shrinkVideoHalfWidth() {
        int width = textureView.getWidth();
        textureView.animate().scaleX(0.5f).scaleY(0.5f).translationX(-(width / 2 - width / 4)).start();
    }

    /**
     * Same as shrinkVideoHalfWidth along the height: 1920 px gives a 480 px lift.
     */
    public void shrinkVideoHalfHeight() {
        int height = textureView.getHeight();
        textureView.animate().scaleX(0.5f).scaleY(0.5f).translationY(-(height / 2 - height / 4)).start();
    }

    /**
     * Three-quarter scale leaves an eighth of the width on each side; a 1000 px width gives 250 -
     * 125 = 125 px, exactly that eighth.
     */
    public void shiftVideoLeftQuarter() {
        float width = textureView.getWidth() * 0.25f;
        textureView.animate().scaleX(0.75f).scaleY(0.75f).translationX(-(width - width / 2f)).start();
    }

    /**
     * Same as shiftVideoLeftQuarter along the height: 1920 px gives a 240 px lift.
     */
    public void shiftVideoUpQuarter() {
        float height = textureView.getHeight() * 0.25f;
        textureView.animate().scaleX(0.75f).scaleY(0.75f).translationY(-(height - height / 2f)).start();
    }

    /**
     * Two-thirds scale leaves a sixth of the width on each side; for 1080 px the shift is 720 -
     * 540 = 180 px, flush with the left edge.
     */
    public void shiftVideoLeftTwoThirds() {
        int width = textureView.getWidth();
        textureView.animate().scaleX(0.6666667f).scaleY(0.6666667f).translationX(-(width / 3 * 2 - width / 2)).start();
    }

    /**
     * Same as shiftVideoLeftTwoThirds along the height: 1920 px gives 1280 - 960 = 320 px.
     */
    public void shiftVideoUpTwoThirds() {
        int height = textureView.getHeight();
        textureView.animate().scaleX(0.6666667f).scaleY(0.6666667f).translationY(-(height / 3 * 2 - height / 2)).start();
    }
}
