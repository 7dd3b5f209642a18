/*
 * Holds one set of camera and recording options as plain mutable fields with getters and setters.
 * Nothing is validated and no field is linked to another. Fields never set keep Java defaults
 * (null, 0, false), and toString prints every field with null guards for the profile and the fps
 * array.
 */
package com.mivonex.carcamerapro.settings2;

import android.media.CamcorderProfile;

import com.mivonex.carcamerapro.timelapse.TimelapseMode;

import java.util.Arrays;

public class CameraSettings {

    /**
     * Stays null until setCamcorderProfile is called; toString prints "null" in that case.
     */
    private CamcorderProfile camcorderProfile;

    private int resolutionWidth;
    private int resolutionHeight;
    private String whiteBalance;
    private String focus;
    /**
     * timelapseModeOn, timelapseMode and timelapseFpsValue are set independently, and nothing here
     * keeps them consistent with each other.
     */
    private boolean timelapseModeOn;
    private TimelapseMode timelapseMode;
    private float timelapseFpsValue;
    private boolean useGps;
    /**
     * Kept by reference: setFpsRange stores the caller's array and getFpsRange returns that same
     * array, so a change made through either side shows up here.
     */
    private int[] fpsRange;
    /**
     * Plain int with no range check; its meaning is set by whoever writes it.
     */
    private int mapMode;
    private boolean useMicrophone;


    public CamcorderProfile getCamcorderProfile() {
        return camcorderProfile;
    }

    /**
     * Width and height are set separately and are not checked against camcorderProfile or each
     * other.
     */
    public void setResolutionHeight(int resolutionHeight) {
        this.resolutionHeight = resolutionHeight;
    }

    public void setResolutionWidth(int resolutionWidth) {
        this.resolutionWidth = resolutionWidth;
    }

    public int getMapMode() {
        return mapMode;
    }


    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public float getTimelapseFpsValue() {
        return timelapseFpsValue;
    }

    public TimelapseMode getTimelapseMode() {
        return timelapseMode;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    public boolean isTimelapseModeOn() {
        return timelapseModeOn;
    }

    public boolean isUseGps() {
        return useGps;
    }

    public boolean isUseMicrophone() {
        return useMicrophone;
    }


    @Override
    public String toString() {
        // Output keys are fixed strings, not taken from the field names, so renaming a field
        // leaves this text unchanged; the array prints through Arrays.toString, so {15, 30} shows
        // as [15, 30].
        return "CameraSettings{" +
                "camcorderProfile=" + (camcorderProfile != null ? camcorderProfile.toString() : "null") +
                ", resolutionWidth=" + resolutionWidth +
                ", resolutionHeight=" + resolutionHeight +
                ", whitebalace='" + whiteBalance + '\'' +
                ", focus='" + focus + '\'' +
                ", timelapseModeOn=" + timelapseModeOn +
                ", timelapseMode=" + timelapseMode +
                ", timelapseFpsValue=" + timelapseFpsValue +
                ", useGps=" + useGps +
                ", fpsRange=" + (fpsRange != null ? Arrays.toString(fpsRange) : "null") +
                ", mapMode=" + mapMode +
                ", useMicrophone=" + useMicrophone +
                '}';
    }

    public void setCamcorderProfile(CamcorderProfile camcorderProfile) {
        this.camcorderProfile = camcorderProfile;
    }


    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int[] getFpsRange() {
        return fpsRange;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public String getFocus() {
        return focus;
    }

    public void setUseMicrophone(boolean useMicrophone) {
        this.useMicrophone = useMicrophone;
    }

    public void setTimelapseModeOn(boolean timelapseModeOn) {
        this.timelapseModeOn = timelapseModeOn;
    }

    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    public void setTimelapseMode(TimelapseMode timelapseMode) {
        this.timelapseMode = timelapseMode;
    }

    public void setTimelapseFpsValue(float timelapseFpsValue) {
        this.timelapseFpsValue = timelapseFpsValue;
    }

    public void setFpsRange(int[] fpsRange) {
        this.fpsRange = fpsRange;
    }

    public void setMapMode(int mapMode) {
        this.mapMode = mapMode;
    }
}
