/*
 * Immutable value holding hours, minutes and seconds as strings and rendering them as
 * hours:minutes:seconds. For example, "01", "05" and "09" give "01:05:09". The strings are stored
 * as given, with no parsing or padding.
 */
package com.mivonex.carcamerapro.util;

import kotlin.jvm.internal.Intrinsics;

public final class TimeCode {

    private final String hours;
    private final String minutes;
    private final String seconds;

    public TimeCode(String hours, String minutes, String seconds) {
        // Each argument must be non-null, because Intrinsics throws on null; as a result, the
        // fields are never null.
        Intrinsics.checkParameterIsNotNull(hours, "hours");
        Intrinsics.checkParameterIsNotNull(minutes, "minutes");
        Intrinsics.checkParameterIsNotNull(seconds, "seconds");
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public final String getHours() {
        return hours;
    }

    public final String getMinutes() {
        return minutes;
    }

    public final String getSeconds() {
        return seconds;
    }

    @Override
    public String toString() {
        return hours + ":" + minutes + ":" + seconds;
    }

    @Override
    public boolean equals(Object other) {
        // An object equals itself; otherwise it equals only another TimeCode whose three strings
        // are all equal to its own.
        if (this != other) {
            if (other instanceof TimeCode) {
                TimeCode timeCode = (TimeCode) other;
                if (Intrinsics.areEqual(hours, timeCode.hours) && Intrinsics.areEqual(minutes, timeCode.minutes) && Intrinsics.areEqual(seconds, timeCode.seconds)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with multiplier 31, consistent with equals; the null
        // branches never trigger, because the constructor rejects null.
        return ((((hours != null ? hours.hashCode() : 0) * 31) + (minutes != null ? minutes.hashCode() : 0)) * 31) + (seconds != null ? seconds.hashCode() : 0);
    }
}
