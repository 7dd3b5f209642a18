/*
 * Checks GPS tracking for a paying user started with startPaidApp. The GPS button registers a
 * location listener, and fixes delivered during a recording update the speed and the extra data on
 * the overlay. Stopping the recording writes a GPX track beside the video, which GpxReader must
 * read back unchanged. A second test covers location turned off: the button sends the user to the
 * location settings, and only an OK result with the provider on starts updates.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.deliver;
import static com.mivonex.carcamerapro.MainScreenSupport.fix;
import static com.mivonex.carcamerapro.MainScreenSupport.locationManager;
import static com.mivonex.carcamerapro.MainScreenSupport.text;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.gpx.GpxReader;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 7: GPS tracking from the overlay's GPS button, for a paying user. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @After
    public void tearDown() {
        MainScreenSupport.closeApp();
    }

    @Test
    public void fixesWhileRecordingShowInTheChosenUnitAndComeBackFromTheGpxBesideTheVideo() throws Exception {
        // Settings: speed in mph (entry value "1"), additional GPS data on.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putString(AppRunner.app().getString(R.string.key_settings_speed_units), "1")
                .putBoolean(AppRunner.app().getString(R.string.key_settings_use_additional_gps_data), true).commit();
        // The preferences are written with commit before the app starts, so they are already in
        // place when it starts.
        PreviewService service = MainScreenSupport.startPaidApp().get().previewService;

        click(view(service, R.id.buttonEnableGps));
        assertTrue(service.useGps);
        // Exactly one listener means the button registers once with the LocationManager.
        assertEquals(1, locationManager().getLocationUpdateListeners().size());

        click(view(service, R.id.shutter_button));
        assertTrue(service.isRecording);
        assertTrue(service.getVideoFile().createNewFile()); // what the recorder writes
        Location first = fix(0, 48.137154, 11.576124, 13.5f, 90.5f, 520.25, 4f);
        Location second = fix(5, 48.138001, 11.577502, 20f, 95f, 521.5, 3f);
        deliver(first);
        // 13.5 m/s times 2.23694 is 30.198 mph, shown with one decimal as 30.2, with two spaces
        // before the unit.
        assertEquals("30.2  mph", text(service, R.id.currentSpeedTextView));
        assertEquals(View.VISIBLE, service.userInterface.overlayView.findViewById(R.id.gpsDataValuesLayout).getVisibility());
        // Latitude and longitude keep six decimals, altitude 520.25 keeps its two, and the bearing
        // is shown with two decimals, so 90.5 becomes 90.50.
        assertEquals(Arrays.asList("48.137154", "11.576124", "520.25", "90.50"), Arrays.asList(
                text(service, R.id.mainLatitudeTv), text(service, R.id.mainLongitudeTv),
                text(service, R.id.mainAltitudeTv), text(service, R.id.mainBearingTv)));
        deliver(second);
        // 20 m/s is 44.74 mph, shown as 44.7.
        assertEquals("44.7  mph", text(service, R.id.currentSpeedTextView));
        MainScreenSupport.stopRecording(service);

        // Exactly one .mp4 must exist, so the GPX name can be derived from it by swapping the
        // extension.
        File[] videos = service.getVideoFile().getParentFile().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        File gpx = new File(videos[0].getPath().replace(".mp4", ".gpx"));
        assertTrue(gpx.getName() + " beside " + videos[0].getName(), gpx.isFile());
        List<Location> track = GpxReader.read(gpx);
        assertEquals(2, track.size());
        for (int i = 0; i < 2; i++) {
            Location sent = i == 0 ? first : second;
            Location read = track.get(i);
            assertEquals(sent.getTime(), read.getTime());
            // A delta of 0 demands an exact round trip through the GPX file for every field,
            // including speed, bearing and accuracy.
            assertEquals(sent.getLatitude(), read.getLatitude(), 0);
            assertEquals(sent.getLongitude(), read.getLongitude(), 0);
            assertEquals(sent.getSpeed(), read.getSpeed(), 0);
            assertEquals(sent.getBearing(), read.getBearing(), 0);
            assertEquals(sent.getAltitude(), read.getAltitude(), 0);
            assertEquals(sent.getAccuracy(), read.getAccuracy(), 0);
        }
    }

    @Test
    public void withLocationOffTheSettingsAreAskedForAndOnlyOkStartsUpdatesUntilGpsIsTurnedOff() {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CarCameraActivity activity = MainScreenSupport.startPaidApp().get();
        PreviewService service = activity.previewService;

        click(view(service, R.id.buttonEnableGps));
        // With the provider off, the button asks for the location source settings with request
        // code 1000 instead of registering a listener.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(1000, asked.requestCode);
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());

        // Back without turning location on: GPS goes off again.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(service.useGps);

        click(view(service, R.id.buttonEnableGps));
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, asked.requestCode);
        // The provider is turned on before the OK result, so the activity finds GPS available when
        // it handles the result.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // idle lets any work the result handling left on the main looper run before the checks.
        AppRunner.idle();
        assertTrue(service.useGps);
        assertEquals(1, locationManager().getLocationUpdateListeners().size());

        click(view(service, R.id.buttonEnableGps));
        assertFalse(service.useGps);
        // A third tap turns GPS off and unregisters the listener.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }
}
