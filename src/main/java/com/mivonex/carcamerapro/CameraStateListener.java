package com.mivonex.carcamerapro;

import android.hardware.Camera;

/**
 * Receives the Camera once it is opened, or the failure of an open (with a null or unusable camera).
 */
public interface CameraStateListener {
    void onCameraOpenError(Camera camera);
    void onCameraOpened(Camera camera);
}
