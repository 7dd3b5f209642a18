/*
 * Describes one timelapse option: the camera fps range, the intended multiplier and output fps, a
 * test length, and after a test the measured multiplier and fps. Its public fields are read and
 * written directly and serialized with Gson by the manager.
 */
package com.mivonex.carcamerapro.timelapse;

import java.util.Arrays;

public class TimelapseMode {
    public int[] fpsRange;
    public float multiplier;
    public float timelapseFps;
    /**
     * Test length in seconds; getRecordDuration multiplies it by multiplier.
     */
    public int secondsToRecord;
    public boolean tested;
    // Values measured by the test recording
    public float realMultiplier;
    public float realTimelapseFps;
    public TimelapseMode(int[] fpsRange, float multiplier, float timelapseFps, int secondsToRecord, boolean tested) {
        this.fpsRange = fpsRange;
        this.multiplier = multiplier;
        this.timelapseFps = timelapseFps;
        this.secondsToRecord = secondsToRecord;
        this.tested = tested;
    }

    /**
     * Truncated to whole seconds: multiplier 3 and 100 s give 300, and 2.5 with 3 s gives 7.
     */
    public int getRecordDuration() {
        return (int) (multiplier * secondsToRecord);
    }

    @Override
    public String toString() {
        return "TimelapseMode{" +
                "fpsRange=" + Arrays.toString(fpsRange) +
                ", multiplier=" + multiplier +
                ", timelapseFps=" + timelapseFps +
                ", secondsToRecordInTimelapse=" + secondsToRecord +
                ", isTested=" + tested +
                ", realMultiplier=" + realMultiplier +
                ", realTimelapseFps=" + realTimelapseFps +
                '}';
    }
}
