/*
 * Static helpers that build full-screen overlay window parameters, check GPS and display state,
 * post and clear the ongoing recording notification, check Play services location settings, format
 * durations and speeds for display, turn drawables into bitmaps, and delay work onto the UI
 * thread. The only shared state is the overlay window type, chosen once in a static initializer
 * and read by createOverlayLayoutParams. checkLocationSettings and runDelayedOnUiThread finish
 * asynchronously. They report back through RouteTracker.SettingsCallback, the activity's result,
 * or DelayedCallback.
 */
package com.mivonex.carcamerapro.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.CarCameraActivity;
import com.mivonex.carcamerapro.gps.RouteTracker;

import java.util.Locale;

public class AppUtils {

    /**
     * Overlay window type, fixed at class load from the running SDK level and never reassigned.
     */
    private static int windowType;

    static {
        // From Android O, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY, so only
        // older releases fall back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * With NOT_FOCUSABLE, key input keeps going to the windows behind the overlay. With
     * NOT_TOUCH_MODAL, touches outside its bounds pass through to them.
     */
    public static LayoutParams createOverlayLayoutParams() {

        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                windowType,
                LayoutParams.FLAG_FULLSCREEN
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    public static boolean isGpsEnabled(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so network-based location being on does not make this
        // true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // Reports true as soon as one of the displays is not in the off state
    public static boolean isAnyDisplayOn(Context context) {

        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        if (displayManager == null) {
            // A missing DisplayManager is treated as every display being off.
            return false;
        }

        Display[] displays = displayManager.getDisplays();

        for (Display display : displays) {
            // Any state other than STATE_OFF counts as on, including doze and unknown states.
            if (display.getState() != Display.STATE_OFF) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts under the fixed id 100, so repeated calls replace the notification instead of
     * stacking. Tapping it opens CarCameraActivity.
     */
    public static void showRecordingNotification(Context context) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setAutoCancel(false);

        builder.setOngoing(true);
        builder.setContentText(context.getString(R.string.notification_text));

        Intent notificationIntent = new Intent(context, CarCameraActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();

        // Assigning after build replaces the builder's flags, leaving exactly ongoing plus
        // no-clear so the user cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        notificationManager.notify(100, notification);
    }

    public static void keepScreenOn(Activity activity) {

        LayoutParams params = activity.getWindow().getAttributes();

        params.dimAmount = 0.0f;
        // This is an assignment, not an OR, so any window flags set earlier are dropped and only
        // FLAG_KEEP_SCREEN_ON remains.
        params.flags = LayoutParams.FLAG_KEEP_SCREEN_ON;

        activity.getWindow().setAttributes(params);
    }

    /**
     * Clears every notification this app posted, including the recording one with id 100.
     */
    public static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * On success this calls onSettingsResolved, and when the settings cannot be changed it calls
     * onSettingsFailed. When the user can fix the settings, a system dialog opens and its outcome
     * returns to the activity's onActivityResult with request code 1000, so the activity handles
     * that path and the callback is not called. Other status codes trigger nothing.
     */
    public static void checkLocationSettings(final Activity activity, GoogleApiClient googleApiClient, LocationRequest locationRequest, final RouteTracker.SettingsCallback callback) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {

                Status status = result.getStatus();

                int statusCode = status.getStatusCode();

                switch (statusCode) {

                    // location settings are satisfied
                    case LocationSettingsStatusCodes.SUCCESS:
                        callback.onSettingsResolved();
                        break;

                    // settings can be fixed by asking the user
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // empty
                        }

                        break;

                    // settings cannot be changed
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        callback.onSettingsFailed();
                        break;
                }
            }
        });
    }

    /**
     * Example: 3,725,000 ms gives hours 1, minutes 125,000 / 60,000 = 2 and seconds 5,000 / 1,000
     * = 5, so "01", "02", "05". Leftover milliseconds are truncated, and hours above 99 print more
     * digits.
     */
    public static TimeCode formatDuration(long duration) {

        int hours = (int) (duration / (60 * 60000));
        int minutes = (int) (duration % (60 * 60000) / 60000);
        int seconds = (int) (duration % (60 * 60000) % 60000 / 1000);

        return new TimeCode(String.format(Locale.US, "%02d", hours), String.format(Locale.US, "%02d", minutes), String.format(Locale.US, "%02d", seconds));
    }

    public static String formatSpeedDigits(int[] frameRate, float currentSpeed) {

        // The division is done in int arithmetic before widening to float, so 30000 yields 30 and
        // 29970 yields 29.
        float fpsSmall = frameRate[1] / 1000;

        float secondsPerMeter = 0;

        // A speed of zero or less leaves the result at 0 and avoids dividing by zero.
        if (currentSpeed > 0) {
            secondsPerMeter = fpsSmall / currentSpeed;
        }

        // Example: 30 / 10 = 3.0 formats to "03.00", which becomes "0300" once the point is
        // stripped; values of 100 or more give extra digits.
        return String.format(Locale.US, "%05.2f", secondsPerMeter).replace(".", "");
    }

    /**
     * Returns null when the resource cannot be loaded. The drawable must report a positive
     * intrinsic width and height, because Bitmap.createBitmap rejects zero or negative sizes.
     */
    public static Bitmap drawableToBitmap(Context context, int id) {

        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, id);

        if (drawable != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Wrapping and mutating keeps the drawing from changing the shared state of other
                // drawables loaded from the same resource.
                drawable = DrawableCompat.wrap(drawable).mutate();
            }

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        return null;
    }

    /**
     * Takes metres per second. Id 0 gives km/h (x3.6), 1 gives mph (x2.236936), 2 leaves m/s
     * unchanged, 3 gives knots (x1.943844), and any other id falls back to km/h. Exactly zero
     * prints with no decimal and any other value with one; for example, 10 m/s with id 1 becomes
     * 22.36936, shown as 22.4 mph.
     */
    public static String formatSpeed(float currentSpeed, int speedUnitsId) {

        switch (speedUnitsId) {

            case 0:

                if (currentSpeed == 0) {
                    return String.format(Locale.US, "%.0f %s", currentSpeed * 3.6, " km/h");
                }
                else {
                    return String.format(Locale.US, "%.1f %s", currentSpeed * 3.6, " km/h");
                }

            case 1:

                if (currentSpeed == 0) {
                    return String.format(Locale.US, "%.0f %s", currentSpeed * 2.236936, " mph");
                }
                else {
                    return String.format(Locale.US, "%.1f %s", currentSpeed * 2.236936, " mph");
                }

            case 2:

                if (currentSpeed == 0) {
                    return String.format(Locale.US, "%.0f %s", currentSpeed, " m/s");
                }
                else {
                    return String.format(Locale.US, "%.1f %s", currentSpeed, " m/s");
                }

            case 3:

                if (currentSpeed == 0) {
                    return String.format(Locale.US, "%.0f %s", currentSpeed * 1.943844, " kts");
                }
                else {
                    return String.format(Locale.US, "%.1f %s", currentSpeed * 1.943844, " kts");
                }

            default:

                if (currentSpeed == 0) {
                    return String.format(Locale.US, "%.0f %s", currentSpeed * 3.6, " km/h");
                }
                else {
                    return String.format(Locale.US, "%.1f %s", currentSpeed * 3.6, " km/h");
                }
        }
    }

    /**
     * Each call starts a new background thread that sleeps for delayMillis and then posts callback
     * to the activity's UI thread. With a null activity nothing runs, and if the sleep is
     * interrupted the exception is logged and the callback is skipped.
     */
    public static void runDelayedOnUiThread (final Activity activity, final int delayMillis, final DelayedCallback callback) {

    	Thread thread = new Thread(new Runnable() {

			public void run() {

				try {
					if (activity != null) {
						Thread.sleep(delayMillis);

						activity.runOnUiThread(new Runnable() {

							public void run() {
								callback.run();
							}
						});
					}
				}
				catch (InterruptedException e) {
					ErrorLogger.logException(e);
				}
			}
		});

    	thread.start();
    }

    /**
     * runDelayedOnUiThread invokes run() on the UI thread.
     */
    public interface DelayedCallback {

        void run();
    }
}
