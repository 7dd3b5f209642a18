/*
 * Exercises the option rows of the overlay. Each button opens a row, and a tap on one of its
 * labelled options closes it. The choice must then reach the camera parameters, the button's label
 * and caption, the remaining-time text and the next MediaRecorder. The microphone tests check the
 * icon swap, the remaining time without audio, and the refusal of sound while timelapse is on.
 * Views are found through the service's overlay with MainScreenSupport helpers, and the app is
 * closed after each test.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.bigText;
import static com.mivonex.carcamerapro.MainScreenSupport.caption;
import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.lines;
import static com.mivonex.carcamerapro.MainScreenSupport.option;
import static com.mivonex.carcamerapro.MainScreenSupport.recorder;
import static com.mivonex.carcamerapro.MainScreenSupport.remainingTime;
import static com.mivonex.carcamerapro.MainScreenSupport.shows;
import static com.mivonex.carcamerapro.MainScreenSupport.toast;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import com.mivonex.carcamerafree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 and 5: the option rows (resolution, white balance, focus, fps) and the microphone toggle. */
@RunWith(RobolectricTestRunner.class)
public class CameraOptionsTest {

    @After
    public void closeApp() {
        MainScreenSupport.closeApp();
    }

    /** Opens a row with its button and taps one of its options. */
    private static void choose(PreviewService service, int buttonId, int rowId, String optionLabel) {
        // The row must show after the button tap and hide after the option tap, so a choice always
        // closes its row.
        click(view(service, buttonId));
        assertTrue(view(service, rowId).isShown());
        click(option(service, rowId, optionLabel));
        assertFalse(view(service, rowId).isShown());
    }

    @Test
    public void anOptionOfEachRowAppliesToTheCameraTheLabelAndTheRemainingTime() {
        PreviewService service = MainScreenSupport.startApp().get().previewService;

        choose(service, R.id.buttonChangeResolution, R.id.resolutionOptionsLayout, "HD");
        assertEquals("1280 x 720", lines(view(service, R.id.buttonChangeResolution)));
        assertEquals("HD", caption(view(service, R.id.buttonChangeResolution)));
        Camera.Size previewSize = service.camera.getParameters().getPreviewSize();
        assertEquals(1280, previewSize.width);
        assertEquals(720, previewSize.height);
        // 1 GB at 12 Mbit/s video + 128 kbit/s audio: 1073741824 * 8 / 12128000 = 708 s.
        assertEquals("00:11:48", remainingTime(service));

        choose(service, R.id.buttonChangeWhitebalance, R.id.whitebalanceOptionsLayout, "Daylight");
        assertEquals("Daylight", caption(view(service, R.id.buttonChangeWhitebalance)));
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, service.camera.getParameters().getWhiteBalance());

        choose(service, R.id.buttonChangeFocusMode, R.id.focusOptionsLayout, "Video");
        assertEquals("Video", caption(view(service, R.id.buttonChangeFocusMode)));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, service.camera.getParameters().getFocusMode());

        choose(service, R.id.buttonChangeFps, R.id.fpsOptionsLayout, "15 fps");
        assertEquals("15", bigText(view(service, R.id.buttonChangeFps)));
        int[] range = new int[2];
        service.camera.getParameters().getPreviewFpsRange(range);
        // Camera.Parameters keeps fps ranges in thousandths of a frame per second, so a fixed 15
        // fps is the range 15000 to 15000.
        assertArrayEquals(new int[]{15000, 15000}, range);

        // The next recording takes the chosen profile, its frame rate capped by the fps range.
        click(view(service, R.id.shutter_button));
        MediaRecorder recorder = recorder(service);
        assertEquals(1280, shadowOf(recorder).getVideoWidth());
        assertEquals(720, shadowOf(recorder).getVideoHeight());
        assertEquals(15, shadowOf(recorder).getVideoFrameRate());
    }

    @Test
    public void aButtonWhoseBigTextIsClearedStillDraws() {
        PreviewService service = MainScreenSupport.startApp().get().previewService;
        ImageTextView fps = view(service, R.id.buttonChangeFps);
        // Clearing the big text with null must leave the button drawable, and its caption
        // "Variable" stays in place.
        fps.setBigText(null);
        // Drawing onto a real 200x200 bitmap canvas runs the view's drawing with the null text;
        // the test passes only if that does not throw.
        fps.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals("Variable", caption(fps));
    }

    @Test
    public void theMicrophoneToggleRecordsWithoutSoundAndStretchesTheRemainingTime() {
        PreviewService service = MainScreenSupport.startApp().get().previewService;
        View microphone = view(service, R.id.buttonMicrophone);
        assertTrue(shows(microphone, R.drawable.ic_mic_black_48dp));

        click(microphone);
        assertTrue(shows(microphone, R.drawable.ic_mic_off_black_48dp));
        // Without the 128 kbit/s audio: 1073741824 * 8 / 17000000 = 505 s.
        assertEquals("00:08:25", remainingTime(service));

        click(view(service, R.id.shutter_button));
        assertTrue(service.isRecording);
        // This only checks that the source is not CAMCORDER, so any other source passes.
        assertNotEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(recorder(service)).getAudioSource());
    }

    @Test
    public void withTimelapseOnTheMicrophoneIsRefused() {
        MainScreenSupport.purchasePremium();
        PreviewService service = MainScreenSupport.startApp().get().previewService;
        // The test reads the private premiumUnlocked field by reflection and waits until it turns
        // true before opening the timelapse row.
        AppRunner.waitUntil(() -> ReflectionHelpers.<Boolean>getField(service.userInterface, "premiumUnlocked"));

        choose(service, R.id.buttonChangeTimeLapse, R.id.timelapseOptionsBottomLayout, "2x");
        assertTrue(service.timelapseEnabled);
        View microphone = view(service, R.id.buttonMicrophone);
        // With timelapse on, the icon shows the microphone off even though useMicrophone stays
        // true, as the later check shows.
        assertTrue(shows(microphone, R.drawable.ic_mic_off_black_48dp));

        click(microphone);
        // The tap is refused with a toast, and neither the useMicrophone flag nor the icon
        // changes.
        assertEquals("Sound cannot be recorded in timelapse mode.", toast(service));
        assertTrue(service.useMicrophone);
        assertTrue(shows(microphone, R.drawable.ic_mic_off_black_48dp));
    }
}
