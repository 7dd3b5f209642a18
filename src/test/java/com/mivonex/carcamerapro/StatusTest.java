/*
 * Tests the status readouts: battery level, icon and temperature from ACTION_BATTERY_CHANGED
 * broadcasts, the overheat snackbar during recording, and the button and video rotation from
 * accelerometer events. Battery data is sent as sticky broadcasts, which the app's battery monitor
 * reads when it polls, so a test either sends before startApp or calls batteryMonitor.start to
 * poll again. Orientation readings go through the SensorManager shadow to the app's listeners, and
 * the main looper is advanced so the app's delayed work runs.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.shows;
import static com.mivonex.carcamerapro.MainScreenSupport.text;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivonex.carcamerafree.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** Job 9: the battery and temperature readouts with the overheat warning, and the orientation monitor. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @After
    public void closeApp() {
        // Runs after every test, so each test starts from a freshly started app.
        MainScreenSupport.closeApp();
    }

    /**
     * The scale is fixed at 100 so level is a percentage; temperature is in tenths of a degree, so
     * 300 is shown as "30.0". The broadcast is sticky so the monitor can read the latest one
     * whenever it polls.
     */
    private static void sendBattery(int level, int status, int plugged, int tenthsOfDegree) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree);
        AppRunner.app().sendStickyBroadcast(battery);
    }

    private static int color(int id) {
        // Resolves a color resource to an int for comparison with getCurrentTextColor.
        return ContextCompat.getColor(AppRunner.app(), id);
    }

    @Test
    public void batteryBroadcastsDriveIconTextAndTemperatureAndOverheatWarnsWhileRecording() {
        // Sent before the start, so the poll made on start already reads it.
        sendBattery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300);
        PreviewService service = MainScreenSupport.startApp().get().previewService;

        // The readouts update asynchronously, so the test polls; the level text has a leading
        // space.
        AppRunner.waitUntil(() -> text(service, R.id.batteryStatusTextView).equals(" 10")
                && text(service, R.id.batteryTemperatureTextView).equals("30.0"));
        // 10% while discharging shows the alert icon.
        assertTrue(shows(view(service, R.id.batteryStatusImageView), R.drawable.ic_battery_alert_black_24dp));
        TextView temperature = view(service, R.id.batteryTemperatureTextView);
        // 30.0 degrees is shown in green.
        assertEquals(color(R.color.battery_temp_green_color), temperature.getCurrentTextColor());

        // Plugged in and hot while recording; the monitor reads the sticky broadcast on its next poll (once a
        // minute, and on every start as onResume does).
        click(view(service, R.id.shutter_button));
        sendBattery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 460);
        // Polls at once, so the test does not wait for the once-a-minute poll.
        service.batteryMonitor.start();

        AppRunner.waitUntil(() -> text(service, R.id.batteryStatusTextView).equals(" 80")
                && service.userInterface.overlayView.findViewById(R.id.snackbar_text) != null);
        assertTrue(shows(view(service, R.id.batteryStatusImageView), R.drawable.ic_battery_charging_full_black_24dp));
        // 460 tenths of a degree is shown as 46.0, in red.
        assertEquals("46.0", temperature.getText().toString());
        assertEquals(color(R.color.battery_temp_red_color), temperature.getCurrentTextColor());
        TextView warning = service.userInterface.overlayView.findViewById(R.id.snackbar_text);
        assertEquals("The battery temperature is too high.", warning.getText().toString());
        assertTrue(warning.isShown());
    }

    @Test
    public void aSteadyOrientationRotatesTheButtonsAndTheVideo() {
        PreviewService service = MainScreenSupport.startApp().get().previewService;
        SensorManager sensors = (SensorManager) AppRunner.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Held upright (gravity along +y), shaking a little: orientations 0..7 degrees, each one a new reading
        // (the listener hears only changes), all in the 0 range that the landscape UI turns by -90 degrees.
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{-0.2f * i, 9.81f, 0f}).build());
        }
        // Advances the main looper's clock by 1 s, so work the app delays after these readings
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The upright hold gives a video rotation of 90 while the overlay's buttons turn by -90.
        assertEquals(90, service.videoRotation);
        assertEquals(-90f, view(service, R.id.buttonChangeResolution).getRotation(), 0f);
        assertEquals(-90f, view(service, R.id.setting_button).getRotation(), 0f);
        assertEquals(-90f, service.userInterface.getButtonsRotation(), 0f);
    }
}
