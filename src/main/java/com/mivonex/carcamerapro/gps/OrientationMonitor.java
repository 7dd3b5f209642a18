/*
 * Turns raw orientation degrees into one of four quarter-turn orientations, updates the service's
 * videoRotation on every reading, and rotates the interface only once the same orientation has
 * repeated. start() builds an OrientationEventListener once and enables it; stop() disables it, so
 * a later start() reuses the same listener.
 */
package com.mivonex.carcamerapro.gps;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.mivonex.carcamerapro.PreviewService;

public class OrientationMonitor {

    private OrientationEventListener orientationListener;
    private PreviewService service;
    private int targetRotation;
    private int stableCount;

    public OrientationMonitor(PreviewService service) {
        this.service = service;
    }

    public void stop() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    public void start() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(service, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    handleOrientation(orientation);
                }
            };
        }
        orientationListener.enable();
    }

    private void handleOrientation(int degrees) {

        if (service == null || service.userInterface == null) {
            return;
        }

        int orientation = 0;

        // The ranges share their edges and later checks win, so 225 gives 180, 315 gives 0 and 45
        // gives 90; a reading of -1, which the listener sends when the device lies flat, falls in
        // the 0 range.
        if (degrees >= 225 && degrees <= 315) {
            orientation = 270;

        }
        if ((degrees >= -45 && degrees <= 45) || (degrees >= 315 && degrees <= 405)) {
            orientation = 0;
        }
        if (degrees >= 45 && degrees <= 135) {
            orientation = 90;
        }
        if (degrees >= 135 && degrees <= 225) {
            orientation = 180;
        }

        // The interface is rotated only after the same orientation was reported several times in a row
        if (targetRotation == orientation) {
            // targetRotation starts at 0, so five readings of 0 at startup trigger a rotation;
            // after a change the count restarts at 0, the rotation runs on the fifth repeat and
            // again on every further match.
            stableCount++;
            if (stableCount >= 5) {
                if (orientation == 270) {
                    service.userInterface.animateViewsOnRotate(0.0f);
                } else if (orientation == 0) {
                    service.userInterface.animateViewsOnRotate(-90.0f);
                } else if (orientation == 90) {
                    service.userInterface.animateViewsOnRotate(-180.0f);
                } else {
                    // For 180 the target depends on the current button rotation: 0 turns to 90,
                    // -180 turns to -270, and any other value leaves the views as they are.
                    if (service.userInterface.getButtonsRotation() == 0.0f) {
                        service.userInterface.animateViewsOnRotate(90.0f);
                    }
                    if (service.userInterface.getButtonsRotation() == -180.0f) {
                        service.userInterface.animateViewsOnRotate(-270.0f);
                    }
                }
            }
        } else {
            targetRotation = orientation;
            stableCount = 0;
        }
        // The video rotation follows every reading, without waiting for the count.
        if (orientation == 270) {
            service.videoRotation = 0;
        }
        if (orientation == 90) {
            service.videoRotation = 180;
        }
        if (orientation == 0) {
            service.videoRotation = 90;
        }
        if (orientation == 180) {
            service.videoRotation = 270;
        }
    }
}
