/*
 * Polls the sticky battery-changed broadcast once a minute on a Timer thread and turns it into a
 * temperature and a level plus charging-source code. start() begins polling, with the first read
 * at once, and stop() cancels it. Each read goes through handleBatteryIntent, which stores the
 * values in fields and posts listener calls to the activity's UI thread. Listeners set after
 * start() are picked up on the next poll, since they are read on each pass.
 */
package com.mivonex.carcamerapro.gps;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryMonitor {
    private Activity activity;
    private Timer timer;

    private float batteryTemperature;
    /**
     * Last level and status handed to the battery listener; both start at 0, and a new reading is
     * reported only when it differs from these.
     */
    private int batteryLevel;
    private int batteryStatus;

    private TemperatureListener temperatureListener;
    private BatteryListener batteryListener;

    public interface TemperatureListener {
        void onTemperatureChanged(float temp);
    }

    public interface BatteryListener {
        void onBatteryChanged(int level, int status);
    }

    public BatteryMonitor(Activity activity) {
        this.activity = activity;
    }

    private void startPolling() {
        // A repeated start() cancels the old timer first, so only one polling task runs at a time.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (BatteryMonitor.this.activity != null) {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // A null receiver registers nothing and just returns the last sticky
                    // ACTION_BATTERY_CHANGED intent, or null if none exists.
                    Intent batteryStatus = BatteryMonitor.this.activity.registerReceiver(null, ifilter);
                    if (batteryStatus != null) {
                        handleBatteryIntent(batteryStatus);
                    }
                }
            }
        }, 0, 60 * 1000);
    }

    private void stopPolling() {
        // The cancelled timer stays in the field; start() replaces it, since a cancelled Timer
        // cannot schedule again.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    public void stop() {
        stopPolling();
    }

    public void setBatteryListener(BatteryListener listener) {
        batteryListener = listener;
    }

    public void setTemperatureListener(TemperatureListener listener) {
        temperatureListener = listener;
    }

    public void start() {
        startPolling();
    }

    private void handleBatteryIntent(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division gives the share of scale; level 45 of scale 100 gives 45, and the cast
        // truncates, so 44.9 would give 44.
        int percent = (int) (((float) level / (float) scale) * 100.0f);
        // The extra is in tenths of a degree Celsius, and the float cast comes before the
        // division, so 315 becomes 31.5.
        batteryTemperature = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;

        if (temperatureListener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    temperatureListener.onTemperatureChanged(batteryTemperature);
                }
            });
        }

        if (batteryListener != null) {
            // 0 = not charging, 1 = charging from another source, 2 = USB, 3 = AC
            int batteryStatus = 0;
            if (!isCharging) {
                batteryStatus = 0;
            } else if (usbCharge) {
                batteryStatus = 2;
            } else if (acCharge) {
                batteryStatus = 3;
            } else {
                batteryStatus = 1;
            }
            // E.g. 80 percent on USB stays silent on later polls until the level or the charging
            // source changes.
            if (batteryLevel != percent || this.batteryStatus != batteryStatus) {
                batteryLevel = percent;
                this.batteryStatus = batteryStatus;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        batteryListener.onBatteryChanged(batteryLevel, BatteryMonitor.this.batteryStatus);
                    }
                });
            }
        }
    }
}
