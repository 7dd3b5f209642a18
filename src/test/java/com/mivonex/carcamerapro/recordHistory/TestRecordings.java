/*
 * Makes recording files in the app's recording folder for tests, named through RecordingFiles so
 * that listing, pairing and name parsing treat them as real recordings. video creates a file of
 * the wanted size and then registers its duration, a frame and playback info with Robolectric's
 * media shadows through giveMedia. gpx writes a track of fixes under the same stamp. Both names
 * come from stamp, so a video and a track made with the same start, speed digits and flag pair by
 * name.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.mivonex.carcamerapro.gpx.GpxDateFormats;
import com.mivonex.carcamerapro.gpx.GpxWriter;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test recordings made at run time in the recording folder, named by RecordingFiles as the recorder names them;
 * their media (duration, first frame, playback) is given to Robolectric's media shadows.
 */
public final class TestRecordings {

    private TestRecordings() {
    }

    /** A video started at startMillis (whole seconds), bytes long, of the given duration, with a frame. */
    public static File video(Context context, long startMillis, String speedDigits, boolean notComputed,
                             long bytes, int durationMs) throws IOException {
        // The stamp keeps whole seconds only, so a start with a milliseconds part parses back
        // rounded down, as seconds shows.
        File video = RecordingFiles.createRecordingFile(context, RecordingFiles.FileType.VIDEO,
                stamp(startMillis), speedDigits, notComputed);
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // setLength only sizes the file and writes no video data, so anything that needs real
            // media content must come from the shadows registered next.
            file.setLength(bytes);
        }
        giveMedia(context, video, durationMs);
        return video;
    }

    /** Tells the media shadows about the video at this path: its duration, its first frame, its playback. */
    private static void giveMedia(Context context, File video, int durationMs) {
        // Each shadow table has its own key: the duration goes under the data source built from
        // the file Uri, while the frame and the player info go under the plain path string.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // The 160×90 bitmap is registered at time 1 only.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // The second MediaInfo argument, 0, is the preparation delay, so preparing this path
        // completes without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The track of that recording, written by GpxWriter: see {@link #fixes}. */
    public static File gpx(Context context, long startMillis, String speedDigits, boolean notComputed, int count) {
        File gpx = RecordingFiles.createRecordingFile(context, RecordingFiles.FileType.GPX, stamp(startMillis),
                speedDigits, notComputed);
        // The track's header uses the same stamp as its file name, and its fixes begin at
        // startMillis.
        GpxWriter.write(gpx, stamp(startMillis), fixes(startMillis, count));
        return gpx;
    }

    /** One fix a second from the start: fix i at i m/s, latitude 52 + i/1000, longitude 13 + i/1000. */
    public static List<Location> fixes(long startMillis, int count) {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Location fix = new Location("gps");
            // Times step by 1000 ms, so with count 3 the fixes sit at start, start + 1 s and start
            // + 2 s. Fix 2 then has speed 2 m/s, latitude 52.002 and altitude 102.
            fix.setTime(startMillis + i * 1000L);
            fix.setLatitude(52 + i / 1000d);
            fix.setLongitude(13 + i / 1000d);
            fix.setSpeed(i);
            fix.setAltitude(100 + i);
            fix.setBearing(90);
            fix.setAccuracy(5);
            fixes.add(fix);
        }
        return fixes;
    }

    public static String stamp(long millis) {
        return GpxDateFormats.fileNameFormat.format(new Date(millis));
    }

    /** Whole seconds, as a file name keeps them. */
    public static long seconds(long millis) {
        // Integer division truncates, e.g. 12,345 becomes 12,000; a negative time is rounded
        // toward zero rather than down.
        return millis / 1000 * 1000;
    }
}
