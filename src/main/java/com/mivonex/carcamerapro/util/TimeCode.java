package com.mivonex.carcamerapro.util;

/**
 * Holds hours, minutes and seconds as the given strings, with no padding or range check.
 */
public final class TimeCode {

    private final String hours;
    private final String minutes;
    private final String seconds;

    public TimeCode(String hours, String minutes, String seconds) {
        f.b.a.b_2.a(hours, "hours");
        f.b.a.b_2.a(minutes, "minutes");
        f.b.a.b_2.a(seconds, "seconds");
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
        // ("01", "02", "03") prints as "01:02:03".
        return hours + ":" + minutes + ":" + seconds;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TimeCode) {
                TimeCode timeCode = (TimeCode) other;
                if (f.b.a.b_2.a((Object) hours, (Object) timeCode.hours) && f.b.a.b_2.a((Object) minutes, (Object) timeCode.minutes) && f.b.a.b_2.a((Object) seconds, (Object) timeCode.seconds)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals with 31 as the multiplier; a null field counts as 0.
        return ((((hours != null ? hours.hashCode() : 0) * 31) + (minutes != null ? minutes.hashCode() : 0)) * 31) + (seconds != null ? seconds.hashCode() : 0);
    }
}
