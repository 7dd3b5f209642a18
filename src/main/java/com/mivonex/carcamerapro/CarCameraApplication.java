/*
 * Process-wide static state shared by the activity, billing listeners and service: the chosen
 * camera, the purchase, subscription and billing flags, and references to the main activity and
 * layout. initRecordHistory builds the record history manager on the main thread and publishes it
 * through recordHistoryManager.
 */
package com.mivonex.carcamerapro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryManager;
import com.mivonex.carcamerapro.recordHistory.ThumbnailCache;

public class CarCameraApplication extends Application {

    // Index of the camera picked by the user; -1 means the default camera is used.
    public static int selectedCameraId = -1;

    public static CarCameraActivity mainActivity;
    public static RecordHistoryManager recordHistoryManager;
    /**
     * isPurchased is written by BillingStateListener and isSubscribed by ProStateListener; the
     * activity reads isPurchased with isBillingReady to decide whether recording may go on in the
     * background.
     */
    public static boolean isPurchased = false;
    public static boolean isSubscribed = false;
    public static boolean isBillingReady = false;

    // The main panel to be used on CarCameraActivity.
    @SuppressLint("StaticFieldLeak")
    public static FrameLayout mainLayout;

    /**
     * Index 0 counts as a chosen camera, so only -1 means the default.
     */
    public static boolean isCameraIdDefault() {
        return selectedCameraId == -1;
    }

    public static void initRecordHistory(final CarCameraActivity carCameraActivity) {
        // Posted to the main looper, so recordHistoryManager stays null until the runnable has
        // run, even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                DisplayMetrics metrics = new DisplayMetrics();

                Activity activity = carCameraActivity;
                if(activity != null) {

                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;
                    int screenWidth = height > width ? height / 2 : width / 2;

                    ThumbnailCache.ThumbnailConfig thumbnailConfig = new ThumbnailCache.ThumbnailConfig(carCameraActivity,
                            "images");

                    thumbnailConfig.setCacheSizeFraction(0.25f);

                    // The manager gets the thumbnail size from dimension resources, cut to whole
                    // pixels by the int cast.
                    RecordHistoryManager manager = new RecordHistoryManager(carCameraActivity,
                            (int) carCameraActivity.getResources().getDimension(R.dimen.video_thumbnail_width),
                            (int) carCameraActivity.getResources().getDimension(R.dimen.video_thumbnail_height)
                    );
                    manager.addThumbnailCache(carCameraActivity.getSupportFragmentManager(), thumbnailConfig);
                    manager.setEnabled(true);
                    recordHistoryManager = manager;
                }
            }
        });
    }
}
