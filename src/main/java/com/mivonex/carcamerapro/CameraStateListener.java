package com.mivonex.carcamerapro;

import android.hardware.Camera;

/**
 * Receives the Camera instance when it is opened and when released.
 */
public interface CameraStateListener {
    void onCameraOpened(Camera camera);
    void onCameraReleased(Camera camera);
}
