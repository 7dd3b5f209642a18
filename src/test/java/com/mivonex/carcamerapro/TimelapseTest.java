/*
 * Tests timelapse for a paying user: the overlay's speed options, a timelapse recording, and the
 * setup that measures chosen modes with test recordings. The Recorder shadow installed for the
 * whole class keeps the capture rate the app sets and the last recorder given a camera, and setUp
 * adds a time-lapse CamcorderProfile before each start. The helpers open the overlay's timelapse
 * row and read or choose its options, and they drive the setup's dialogs in order: detect, the
 * list of modes to tick, then the progress dialog during the test recording. savedModes reads the
 * modes the setup stored, as JSON parsed with Gson, from the activity's preferences.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.bigText;
import static com.mivonex.carcamerapro.MainScreenSupport.caption;
import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.timelapse.TimelapseMode;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Job 6: timelapse from the overlay's timelapse button, for a paying user: the speed modes, a timelapse
 * recording, and the "setup" that measures the modes with test recordings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimelapseTest.Recorder.class)
public class TimelapseTest {

    /** Robolectric's recorder, which also keeps the capture rate that a timelapse sets. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static, so it outlives a single app instance; tearDown resets it to null, which lets a
         * test assert that no recorder got a camera.
         */
        static Recorder last;
        /**
         * The MediaRecorder this shadow belongs to, passed to the info listener as the recorder
         * would pass itself.
         */
        @RealObject MediaRecorder real;
        /**
         * Stays 0 until the app calls setCaptureRate.
         */
        double captureRate;

        @Implementation
        protected void setCaptureRate(double fps) {
            captureRate = fps;
        }

        @Implementation
        @Override
        protected void setCamera(Camera camera) {
            // The base shadow still handles the camera; last is set only once a camera is
            // attached, which marks the recorder the app actually records with.
            super.setCamera(camera);
            last = this;
        }
    }

    /**
     * Runs before each test's app start, so the app can find a QUALITY_TIME_LAPSE_HIGH profile for
     * camera 0.
     */
    @Before
    public void setUp() {
        // The phone's time-lapse profile beside its regular ones.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, 2, 2, 17_000_000, 30, 1920, 1080, 3, 128_000, 48_000, 2));
    }

    @After
    public void tearDown() {
        MainScreenSupport.closeApp();
        // Cleared so that the next test does not see this test's recorder.
        Recorder.last = null;
    }

    /** The timelapse button's row (opened by the button), as "line1 line2" of each option. */
    private static List<String> timelapseOptions(PreviewService service) {
        ViewGroup row = service.userInterface.overlayView.findViewById(R.id.timelapseOptionsBottomLayout);
        // Opens the row only when it is hidden, so repeated calls do not toggle it shut.
        if (row.getVisibility() != View.VISIBLE) click(view(service, R.id.buttonChangeTimeLapse));
        assertEquals(View.VISIBLE, row.getVisibility());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each option reads as caption then big text, for example "Speed 2x".
            labels.add(caption(row.getChildAt(i)) + " " + bigText(row.getChildAt(i)));
        }
        return labels;
    }

    private static void chooseTimelapseOption(PreviewService service, String label) {
        // The index is the child's position in the row; an unknown label fails the assertion
        // instead of clicking.
        int index = timelapseOptions(service).indexOf(label);
        assertTrue("no option " + label, index >= 0);
        ViewGroup row = service.userInterface.overlayView.findViewById(R.id.timelapseOptionsBottomLayout);
        row.getChildAt(index).performClick();
        // Runs the work the click posted before the test continues.
        AppRunner.idle();
    }

    private static List<TimelapseMode> savedModes(CarCameraActivity activity) {
        // With nothing stored, json is null and Gson returns null.
        String json = activity.getPreferences(Context.MODE_PRIVATE).getString("timelapse_modes_key", null);
        return new Gson().fromJson(json, new TypeToken<List<TimelapseMode>>() {}.getType());
    }

    @Test
    public void aSpeedModeOfTheFpsRangeRecordsWithoutSoundAtItsCaptureRateIntoATimelapseFile() {
        PreviewService service = MainScreenSupport.startPaidApp().get().previewService;
        // The range is in thousandths of a frame per second, so 10000 and 30000 mean 10-30 fps.
        assertEquals(Arrays.asList(10000, 30000), Arrays.asList(service.fpsRange[0], service.fpsRange[1]));

        // The six speeds of the preview's 10-30 fps range (not those of the camera's 15 fps range), off, setup.
        assertEquals(Arrays.asList("Speed 2x", "Speed 3x", "Speed 5x", "Speed 10x", "Speed 30x", "Speed 60x",
                "Timelapse Off", "Enable GPS modes"), timelapseOptions(service));
        chooseTimelapseOption(service, "Speed 2x");
        assertTrue(service.timelapseEnabled);

        // With timelapse on, the microphone button only shows a toast that sound cannot be
        // recorded.
        click(view(service, R.id.buttonMicrophone));
        assertEquals(AppRunner.app().getString(R.string.toast_cant_record_sound_in_timelapse),
                ((TextView) service.userInterface.overlayView.findViewById(R.id.toast_text_view)).getText().toString());

        click(view(service, R.id.shutter_button));
        assertTrue(service.isRecording);
        assertEquals(15.0, Recorder.last.captureRate, 0); // 30 fps played back, 15 fps taken: 2x
        // No camcorder audio source is set, since timelapse records without sound.
        assertFalse(Recorder.last.getAudioSource() == MediaRecorder.AudioSource.CAMCORDER);
        // Untested mode: _TL_ with _N, then the speed digits 02.00.
        assertTrue(service.getVideoFile().getName(),
                service.getVideoFile().getName().matches("CarCamera_VID_\\d{8}_\\d{6}_TL__N0200\\.mp4"));
        // Stops the recording so that closeApp runs with no recording in progress.
        MainScreenSupport.stopRecording(service);
    }

    private static String title(AlertDialog dialog) {
        // The title is read from the appcompat dialog's alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Setup: the detect dialog's OK, then the mode list with "2x faster at 10-30 fps" ticked, then OK. */
    private static ProgressDialog startDetectingTwoTimesAtTenToThirty(PreviewService service) {
        ProgressDialog progress = openDetectingTwoTimesAtTenToThirty(service);
        // The test recording starts asynchronously after the progress dialog appears.
        AppRunner.waitUntil(() -> service.isRecording);
        // 1 of 1 because one mode is ticked; 00:01:40 is 50 s of video at 2x, which takes 100 s to
        // record.
        assertEquals("Calculating 1 of 1\nCurrent time to record: 00:01:40", shadowOf(progress).getMessage().toString());
        assertEquals(15.0, Recorder.last.captureRate, 0);
        // The test recording is limited to 50000 ms, which is 50 s of video.
        assertEquals(50_000, Recorder.last.getMaxDuration());
        return progress;
    }

    /** The same, up to the progress dialog that the setup shows at once. */
    private static ProgressDialog openDetectingTwoTimesAtTenToThirty(PreviewService service) {
        // This option, as labelled, starts the setup's detect dialog.
        chooseTimelapseOption(service, "Enable GPS modes");
        AlertDialog detect = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Detect timelapse modes", title(detect));
        detect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();

        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select timelapse modes to detect (00:00:00)", title(choice));
        ListView list = choice.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        // Six speeds for each of the two fps ranges, 15 fps first, so index 6 is "2x faster at
        // 10-30 fps".
        assertEquals(Arrays.asList("2x faster at 15 fps", "3x faster at 15 fps", "5x faster at 15 fps",
                "10x faster at 15 fps", "30x faster at 15 fps", "60x faster at 15 fps", "2x faster at 10-30 fps",
                "3x faster at 10-30 fps", "5x faster at 10-30 fps", "10x faster at 10-30 fps",
                "30x faster at 10-30 fps", "60x faster at 10-30 fps"), labels);
        // Ticking the item updates the total time shown in the title.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        AppRunner.idle();
        // 50 s of video at 2x take 100 s to record.
        assertEquals("Select timelapse modes to detect (00:01:40)", title(choice));
        // OK starts the setup, which shows its progress dialog at once.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Detecting timelapse modes", shadowOf(progress).getTitle().toString());
        return progress;
    }

    @Test
    public void setupRecordsTheChosenModeAndStoresItsMeasuredMultiplier() throws Exception {
        CarCameraActivity activity = MainScreenSupport.startPaidApp().get();
        PreviewService service = activity.previewService;
        ProgressDialog progress = startDetectingTwoTimesAtTenToThirty(service);
        // The shadow recorder writes nothing, so the test creates the output file that the setup
        // later has to remove.
        assertTrue(service.getVideoFile().createNewFile());

        // 100 s pass (the elapsed-time counter ticks on the main looper), then the recorder reports its
        // 50 s limit. The task waits out its 100 s before it reads the duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // Reports the 50 s limit with the real recorder, as the device's recorder would.
        Recorder.last.getInfoListener().onInfo(Recorder.last.real, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // Allows up to 150 s because the task first waits out its 100 s and then finishes; it ends
        // with the dialog closed and timelapse off.
        AppRunner.waitUntil(() -> !progress.isShowing() && !service.timelapseEnabled, 150);
        // The finished test recording is not left in the recording folder.
        assertEquals(0, RecordingFiles.listVideoFiles(activity).length);

        for (TimelapseMode mode : savedModes(activity)) {
            // Only the ticked mode, 2x at the 10-30 range, may be marked tested.
            boolean detected = mode.fpsRange[1] == 30000 && mode.multiplier == 2;
            assertEquals(mode.toString(), detected, mode.tested);
            if (detected) {
                // The measured speed and capture rate match the 2x mode at 15 fps.
                assertEquals(2f, mode.realMultiplier, 0);
                assertEquals(15f, mode.realTimelapseFps, 0);
            }
        }
        // The measured mode is offered with its measured speed, and a recording with it is no longer _N.
        assertEquals("Speed 2.00", timelapseOptions(service).get(0));
        chooseTimelapseOption(service, "Speed 2.00");
        click(view(service, R.id.shutter_button));
        assertTrue(service.getVideoFile().getName(),
                service.getVideoFile().getName().matches("CarCamera_VID_\\d{8}_\\d{6}_TL_0200\\.mp4"));
        MainScreenSupport.stopRecording(service);
    }

    @Test
    public void cancellingTheProgressDialogEndsTheTestRecordingWithoutStoringAMultiplier() throws Exception {
        CarCameraActivity activity = MainScreenSupport.startPaidApp().get();
        PreviewService service = activity.previewService;
        ProgressDialog progress = startDetectingTwoTimesAtTenToThirty(service);
        File testVideo = service.getVideoFile();
        // The file is created so the test can check that cancelling deletes it.
        assertTrue(testVideo.createNewFile());

        // Cancels during the test recording.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.waitUntil(() -> !service.isRecording && !service.timelapseEnabled);
        assertFalse(progress.isShowing());
        // The cancelled test recording's file is deleted.
        assertFalse(testVideo.exists());
        // No mode is marked tested, so no multiplier was stored.
        for (TimelapseMode mode : savedModes(activity)) assertFalse(mode.toString(), mode.tested);
    }

    @Test
    public void stoppingTheSetupBeforeItsTestRecordingStartsNone() {
        PreviewService service = MainScreenSupport.startPaidApp().get().previewService;
        // Stops at the progress dialog without waiting for the test recording to start.
        ProgressDialog progress = openDetectingTwoTimesAtTenToThirty(service);
        // Cancelled while the chosen fps and speed are shown, before the test recording.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The task ends within the pauses (its end clears it from the service), not after the test duration.
        AppRunner.waitUntil(() -> ReflectionHelpers.getField(service, "timelapseTask") == null);
        assertFalse(service.timelapseEnabled);
        assertFalse(progress.isShowing());
        assertFalse(service.isRecording);
        // No recorder was given a camera, so no test recording began.
        assertNull(Recorder.last);
    }
}
