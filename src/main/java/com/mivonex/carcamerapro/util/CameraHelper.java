/*
 * Static helpers for the legacy android.hardware.Camera API. They open a camera off the calling
 * thread and report to a CameraStateListener, pick a preview size close to a target size, and list
 * or choose camcorder recording profiles. openCamera reads the camera selection held by
 * CarCameraApplication. The size and profile methods work only on their arguments and on the
 * device's profile table. getCamcorderProfiles returns profiles sorted by pixel count, and
 * getBestCamcorderProfile relies on that order when it takes the last entry as the largest.
 */
package com.mivonex.carcamerapro.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;

import com.mivonex.carcamerapro.CameraStateListener;
import com.mivonex.carcamerapro.CarCameraApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {

    public static boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Opens the camera on a new background thread, so both listener callbacks run on that thread
     * rather than the caller's, and this method returns before the camera is open.
     */
    public static void openCamera(final CameraStateListener listener) {
        Thread cameraThread = new Thread() {
            @Override
            public void run() {
                Camera camera = null;
                try {
                    int cameraCount = Camera.getNumberOfCameras();
                    ErrorLogger.log("Device camera count: " + cameraCount);
                    // With the default id, tries Camera.open() (the first back-facing camera),
                    // then id 0, then id 1 when more than one camera is reported; each later
                    // attempt runs only if the earlier one returned null.
                    if (CarCameraApplication.isCameraIdDefault()) {
                        camera = Camera.open();
                        if (camera == null) {
                            ErrorLogger.log("Calling Camera.open() returned null");
                            if (cameraCount > 0) {
                                ErrorLogger.log("Trying Camera.open(0)");
                                camera = Camera.open(0);
                            }
                        }
                        if (camera == null) {
                            ErrorLogger.log("Calling Camera.open(0) returned null");
                            if (cameraCount > 1) {
                                ErrorLogger.log("Trying Camera.open(1)");
                                camera = Camera.open(1);
                            }
                        }
                    } else {
                        // A selected id is opened as is, with no fallback to other ids.
                        camera = Camera.open(CarCameraApplication.selectedCameraId);
                    }
                    if (camera != null) {
                        ErrorLogger.log("Opened Camera successfully");
                        listener.onCameraOpened(camera);
                    } else {
                        ErrorLogger.log("Returned Camera object is null");
                        listener.onCameraOpenError(null);
                    }
                } catch (Exception e) {
                    ErrorLogger.log("Couldn't open Camera: " + e.toString());
                    // camera is non-null here only when the exception came after a successful
                    // open, for example one thrown from onCameraOpened, so the error callback may
                    // receive an open camera.
                    listener.onCameraOpenError(camera);
                }
            }
        };
        cameraThread.start();
    }

    /**
     * Same-ratio sizes smaller than the target are candidates, or every size if there are none;
     * one with the target's pixel count wins, else the first one below that count is dropped and the
     * lowest remaining count wins. Empty supportedSizes throws IndexOutOfBoundsException.
     */
    public static Camera.Size findBestPreviewSize(Camera.Size optimalSize, List<Camera.Size> supportedSizes) {

        int targetWidth = optimalSize.width;
        int targetHeight = optimalSize.height;

        // Ratios are compared with exact float equality, so 1280x720 and 1920x1080 match (both
        // exactly 16:9) but sizes whose ratios differ only slightly do not.
        float targetRatio = (float) targetWidth / targetHeight;

        long targetResolution = targetWidth * targetHeight;

        ArrayList<Camera.Size> possibleSizes = new ArrayList<>();
        long lastResolution = 0;

        // Collects same-ratio sizes below the target whose pixel count exceeds every size already
        // collected, so the list ascends in pixel count and depends on input order; for example,
        // with target 1280x720 (921600 pixels) and sizes [1920x1080, 640x360, 960x540], 1920x1080
        // is too big, while 640x360 and then 960x540 are added.
        for (Camera.Size currentSize : supportedSizes) {

            int currentWidth = currentSize.width;
            int currentHeight = currentSize.height;

            long currentResolution = currentWidth * currentHeight;
            float currentRatio = (float) currentWidth / currentHeight;
            if (targetRatio == currentRatio) {
                if (targetResolution == currentResolution) {
                    possibleSizes.clear();
                    possibleSizes.add(currentSize);
                    return possibleSizes.get(0);
                }
                else if (currentResolution < targetResolution && currentResolution > lastResolution) {
                    lastResolution = currentResolution;
                    possibleSizes.add(currentSize);
                }
            }

        }

        // A single candidate is returned directly, skipping the narrowing below.
        if (possibleSizes.size() == 1)
            return possibleSizes.get(0);


        // With no same-ratio candidate, every supported size competes in the given order, whatever
        // its ratio.
        if (possibleSizes.size() <= 0) {
            possibleSizes = new ArrayList<>();
            for (Camera.Size currentSize : supportedSizes) {
                possibleSizes.add(currentSize);
            }

        }

        // Only the fallback list can match here, because a same-ratio size with the target's pixel
        // count has already returned; a size of another ratio with an equal pixel count wins.
        for (int i = 0; i < possibleSizes.size(); i++) {
            if (targetResolution == possibleSizes.get(i).width * possibleSizes.get(i).height) {
                return possibleSizes.get(i);
            }
        }

        // Continuing the example, 640x360 is the first size below 921600 pixels and is removed,
        // which leaves 960x540 to be returned.
        boolean isNextSmaller = true;

        // Drops the first candidate below the target's pixel count, then narrows to the lowest
        // remaining count; on a tie the earlier entry is removed.
        while (possibleSizes.size() > 1) {
            if (isNextSmaller) {
                for (int i = 0; i < possibleSizes.size(); i++) {
                    if (possibleSizes.get(i).width * possibleSizes.get(i).height < targetResolution) {
                        possibleSizes.remove(i);
                        break;
                    }
                }
                isNextSmaller = false;
            }
            if (possibleSizes.size() <= 1) {
                return possibleSizes.get(0);
            }
            else {
                // Drop the larger of the first two sizes
                long firstResolution = possibleSizes.get(0).width * possibleSizes.get(0).height;
                long secondResolution = possibleSizes.get(1).width * possibleSizes.get(1).height;

                if (secondResolution > firstResolution) {
                    possibleSizes.remove(1);
                } else {
                    possibleSizes.remove(0);
                }

                if (possibleSizes.size() == 1) {
                    return possibleSizes.get(0);
                }

            }
        }
        // Reached when the loop never runs, such as for a fallback list of one size.
        return possibleSizes.get(0);
    }

    /**
     * Pass-through of the camera's ranges; each int[] is a min/max pair in frames per second times
     * 1000.
     */
    public static List<int[]> getSupportedFpsRanges(Camera.Parameters params) {
        return params.getSupportedPreviewFpsRange();
    }

    /**
     * Probes every quality id from index to maxIndex inclusive; a profile that is reported present
     * but fails to load is logged and skipped.
     */
    private static ArrayList<CamcorderProfile> getCamcorderProfilesInRange(int index, int maxIndex) {
        ArrayList<CamcorderProfile> camcorderProfiles = new ArrayList<>();
        for (int i = index; i <= maxIndex; i++) {
            if (CamcorderProfile.hasProfile(i)) {
                try {
                    CamcorderProfile profile = CamcorderProfile.get(i);
                    camcorderProfiles.add(profile);
                    ErrorLogger.log("Has camcorder profile on index " + i + " | " + profile.videoFrameWidth + " x " + profile.videoFrameHeight);
                } catch (Exception e) {
                    ErrorLogger.log("Doesn't have camcorder profile on index " + i);
                }
            }
        }
        camcorderProfiles.trimToSize();
        // Sorts ascending by width times height; Collections.sort is stable, so equal pixel counts
        // keep their quality-id order.
        Collections.sort(camcorderProfiles, new Comparator<CamcorderProfile>() {
            @Override
            public int compare(CamcorderProfile lhs, CamcorderProfile rhs) {
                int lhsRes = lhs.videoFrameWidth * lhs.videoFrameHeight;
                int rhsRes = rhs.videoFrameWidth * rhs.videoFrameHeight;
                if (lhsRes < rhsRes) return -1;
                if (lhsRes > rhsRes) return 1;
                return 0;
            }
        });
        return camcorderProfiles;
    }

    public static ArrayList<CamcorderProfile> getCamcorderProfiles() {
        // Covers the quality ids from QCIF through 2160P inclusive.
        return getCamcorderProfilesInRange(CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_2160P);
    }

    /**
     * Prefers the device's QUALITY_HIGH profile; the passed list is used only when that profile is
     * absent, and its last entry counts as the largest, which holds for the sorted list from
     * getCamcorderProfiles.
     */
    public static CamcorderProfile getBestCamcorderProfile(ArrayList<CamcorderProfile> camcorderProfiles) {
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        else {
            if (camcorderProfiles != null && camcorderProfiles.size() > 0)
                return camcorderProfiles.get(camcorderProfiles.size() - 1);
            else {
                // With a null or empty list, probes fixed qualities from largest to smallest,
                // tries 2160P only on Lollipop or later, and returns null when none exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
                        return CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
                    }
                }
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                }
                else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                }

                else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                }
                else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
                }

                else
                    return null;
            }
        }
    }

}
