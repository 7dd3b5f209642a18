/*
 * Drives the main screen's shutter button through PreviewService and checks the shadowed
 * MediaRecorder, the files left in the recording directory, and the overlay's buttons and
 * readouts. Each test calls startApp first, which stores the PreviewService that the shutter and
 * file helpers read, and closeApp tears the app down after every test. Recording sizes come from
 * setting file lengths, so the remaining-time readout and the space check see chosen amounts of
 * used space without any bytes being written. The flow covered is start, stop, the 2.5 s minimum,
 * the refusal when space is short, and the switch to a new file at the chosen duration.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.recorder;
import static com.mivonex.carcamerapro.MainScreenSupport.remainingTime;
import static com.mivonex.carcamerapro.MainScreenSupport.text;
import static com.mivonex.carcamerapro.MainScreenSupport.toast;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Job 3: the shutter records into the recording folder and stops, guarded by the space check and the 2.5 s minimum. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Set by startApp and null until then, so shutter(), fillFixedSpace and the service assertions
     * must run after it.
     */
    private PreviewService service;

    @After
    public void closeApp() {
        // Runs after every test, so the next test's startApp begins from a freshly started app.
        MainScreenSupport.closeApp();
    }

    private void startApp() {
        service = MainScreenSupport.startApp().get().previewService;
    }

    private View shutter() {
        return view(service, R.id.shutter_button);
    }

    /** A recording's file of the given size; sparse, so it takes no disk. */
    private static File recordedFile(File file, long megabytes) throws Exception {
        // setLength on a new file extends it without writing data. megabytes is a long, so the
        // product is computed in long arithmetic: 100 gives 104857600 bytes.
        try (RandomAccessFile written = new RandomAccessFile(file, "rw")) {
            written.setLength(megabytes * 1024 * 1024);
        }
        return file;
    }

    /** The real recorder writes its output file; Robolectric's only records the path. */
    private static File writtenOutput(MediaRecorder recorder, long megabytes) throws Exception {
        // Creates the file at the path the app gave the recorder, so the stop step finds a file to
        // rename and the used space grows by the given size.
        return recordedFile(new File(shadowOf(recorder).getOutputPath()), megabytes);
    }

    /** An earlier recording of 1100 MB fills the 1 GB fixed space. */
    private void fillFixedSpace() throws Exception {
        // The name has the _D suffix that finished recordings get, so the app counts it as an
        // earlier recording in the folder.
        recordedFile(new File(RecordingFiles.getRecordingDirectory(service), "CarCamera_VID_20240101_120000_D.mp4"), 1100);
    }

    @Test
    public void shutterRecordsIntoTheFolderAndTheSecondPressStopsIt() throws Exception {
        startApp();
        // Clears paths saved by earlier tests, so the scanner assertion after stopping sees only
        // this recording.
        ShadowMediaScannerConnection.reset();
        // The readout with an empty recording folder, before anything is recorded.
        assertEquals("00:08:21", remainingTime(service));

        click(shutter());
        MediaRecorder recorder = recorder(service);
        assertTrue(service.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(recorder).getAudioSource());
        assertEquals(1920, shadowOf(recorder).getVideoWidth());
        // 100 MB is written here so that the readout after stopping reflects it.
        File output = writtenOutput(recorder, 100);
        assertEquals(RecordingFiles.getRecordingDirectory(service).getCanonicalFile(), output.getParentFile().getCanonicalFile());
        // While recording, the name has no _D suffix; that is added only when the recording stops.
        assertTrue(output.getName(), output.getName().matches("CarCamera_VID_\\d{8}_\\d{6}\\.mp4"));
        // Shutter state 1 while recording; the test waits for it to return to 0 after the stop.
        assertEquals(1, ((ShutterButton) shutter()).getCurrentState());
        assertEquals(View.INVISIBLE, view(service, R.id.buttonChangeResolution).getVisibility());
        assertEquals(View.INVISIBLE, view(service, R.id.setting_button).getVisibility());
        assertEquals(View.VISIBLE, view(service, R.id.recordedTimeLayout).getVisibility());

        // The elapsed readout ticks on the main looper's clock, the 2.5 s minimum counts wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:03", text(service, R.id.statusTimeRecorded));
        // Real time passes beyond the 2.5 s minimum, so the next press stops the recording at once
        // instead of deferring the stop.
        Thread.sleep(2600);

        click(shutter());
        assertFalse(service.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // Recorded files are marked _D (deletable by rotary recording) until the user keeps them.
        File marked = new File(output.getParentFile(), output.getName().replace(".mp4", "_D.mp4"));
        assertTrue(marked.exists());
        assertFalse(output.exists());
        // The media scanner gets the name the file ends with.
        assertEquals(Collections.singleton(marked.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(View.VISIBLE, view(service, R.id.buttonChangeResolution).getVisibility());
        assertEquals(View.VISIBLE, view(service, R.id.setting_button).getVisibility());
        assertEquals(View.INVISIBLE, view(service, R.id.statusTimeRecorded).getVisibility());
        // The button returns to state 0 asynchronously, so the test polls instead of asserting at
        // once.
        AppRunner.waitUntil(() -> ((ShutterButton) shutter()).getCurrentState() == 0);
        // The 100 MB recorded leave 924 MB of the fixed 1 GB: 968884224 * 8 / 17128000 = 452 s.
        assertEquals("00:07:32", remainingTime(service));
    }

    @Test
    public void aStopPressedBeforeTwoAndAHalfSecondsWaitsForThem() {
        startApp();
        click(shutter());
        MediaRecorder recorder = recorder(service);

        // This press comes well under 2.5 s after the start, so the service only sets
        // isSavingVideo and keeps recording.
        click(shutter());
        assertTrue(service.isRecording);
        assertTrue(service.isSavingVideo);
        // A further press during the deferred stop neither stops nor restarts the recording.
        click(shutter());
        assertTrue(service.isRecording);

        // Polls until the deferred stop runs, which releases the recorder, clears isSavingVideo
        // and resets the shutter.
        AppRunner.waitUntil(() -> !service.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(service.isSavingVideo);
        assertEquals(0, ((ShutterButton) shutter()).getCurrentState());
    }

    @Test
    public void withTooLittleSpaceTheShutterOnlyShowsTheNotEnoughSpaceToast() throws Exception {
        startApp();
        // Fills the space before the press, so the space check fails on the first press.
        fillFixedSpace();

        click(shutter());
        assertEquals("Not enough space left.", toast(service));
        assertFalse(service.isRecording);
        // No recorder is created when the check fails.
        assertNull(recorder(service));
        assertEquals(View.VISIBLE, view(service, R.id.buttonChangeResolution).getVisibility());
    }

    @Test
    public void atTheChosenFileDurationANewFileStartsWhileSpaceLasts() throws Exception {
        // 1-minute files, chosen in the settings of an earlier session.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putString(AppRunner.app().getString(R.string.key_settings_video_file_duration), "0").commit();
        // The preference is written before startApp, so the service reads the file duration as it
        // starts.
        startApp();

        click(shutter());
        MediaRecorder first = recorder(service);
        // The chosen duration reaches the recorder as a 60000 ms limit.
        assertEquals(60_000, shadowOf(first).getMaxDuration());
        // Size 0 makes the file exist for the rename without adding to the used space.
        File firstFile = writtenOutput(first, 0);

        // Calls the app's info listener as the recorder would when its duration limit is reached.
        shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        AppRunner.idle();
        assertEquals("Starting a new file.", toast(service));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        // The finished first file was renamed with the _D suffix before the next file starts.
        assertTrue(new File(firstFile.getParentFile(), firstFile.getName().replace(".mp4", "_D.mp4")).exists());

        // The next file starts asynchronously, so the test polls for it.
        AppRunner.waitUntil(() -> service.isRecording);
        MediaRecorder second = recorder(service);
        // Each file gets a new MediaRecorder; the first one stays released.
        assertNotSame(first, second);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(second).getState());
        assertTrue(new File(shadowOf(second).getOutputPath()).getName().matches("CarCamera_VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, ((ShutterButton) shutter()).getCurrentState());

        // Once the recordings fill the fixed space, the next full file ends the recording.
        fillFixedSpace();
        // The same limit event, but with the space now full, so the recording ends instead of
        // rolling over to a new file.
        shadowOf(second).getInfoListener().onInfo(second, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        AppRunner.idle();
        assertEquals("Not enough space left.", toast(service));
        assertFalse(service.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(second).getState());
    }
}
