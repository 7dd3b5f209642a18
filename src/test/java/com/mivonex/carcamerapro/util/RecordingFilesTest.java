/*
 * Checks how RecordingFiles names, parses, pairs, marks and deletes recordings in the app's
 * recording folder, using files made by TestRecordings or by RecordingFiles itself. Most tests
 * read the folder back through RecordHistoryAdapter.loadHistory, whose rows arrive in the static
 * RecordHistoryActivity.historyRows. The local loadHistory therefore waits on a latch and then
 * reads that field. One test computes remaining recording time from free space and a camcorder
 * profile's bit rates.
 */
package com.mivonex.carcamerapro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.media.CamcorderProfile;

import com.mivonex.carcamerapro.AppRunner;
import com.mivonex.carcamerapro.ResultCallback;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryActivity;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryAdapter;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryAdapter.RowData;
import com.mivonex.carcamerapro.recordHistory.TestRecordings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;

/** Issue 5: the recordings' naming rules and storage in RecordingFiles, in the app's recording folder. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFilesTest {

    // 2024-03-05 06:07:08 UTC and a day before
    private static final long T1 = 1_709_618_828_000L;
    /**
     * T2 is one day, 86,400,000 ms, earlier than T1; both are whole seconds, so they come back
     * unchanged from a file name.
     */
    private static final long T2 = T1 - 86_400_000L;

    private final Application app = AppRunner.app();

    /** The history as PreviewService loads it before rotary deletion; null rows mean the load failed. */
    private static ArrayList<RowData> loadHistory(Application app) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Cleared first so rows left by an earlier load are never taken for this one's; onSuccess
        // finds the new rows in the field.
        RecordHistoryActivity.historyRows = null;
        RecordHistoryAdapter.loadHistory(app, new ResultCallback() {
            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onError(Exception exception) {
                RecordHistoryActivity.historyRows = null;
                done.countDown();
            }
        });
        // Waits at most 5 s, so a load that never calls back fails the test here instead of
        // hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return RecordHistoryActivity.historyRows;
    }

    private static Map<String, RowData> byVideoName(ArrayList<RowData> rows) {
        Map<String, RowData> found = new HashMap<>();
        for (RowData row : rows) {
            // Header rows carry no video, so they are skipped; rows are keyed by video file name,
            // and a later duplicate name replaces an earlier one.
            if (!row.isHeader) found.put(row.videoFile.getName(), row);
        }
        return found;
    }

    @Test
    public void plainTimelapseAndUntestedTimelapseNamesRoundTrip() throws Exception {
        // Built but not set up, the activity serves only as a context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // a recording starting now: its track, written on stop, takes the kept stamp
        String stamp = RecordingFiles.getTimestamp(RecordingFiles.TimestampMode.NEW);
        File plain = RecordingFiles.createRecordingFile(activity, RecordingFiles.FileType.VIDEO, stamp, null, false);
        assertTrue(plain.createNewFile());
        // LAST reuses the stamp NEW just handed out, so the track's name matches the video's and
        // the two pair.
        File plainGpx = new File(RecordingFiles.writeTrack(activity, TestRecordings.fixes(System.currentTimeMillis(), 3),
                RecordingFiles.getTimestamp(RecordingFiles.TimestampMode.LAST), null, false));
        File timelapse = TestRecordings.video(app, T1, "0250", false, 10, 1000);
        File untested = TestRecordings.video(app, T2, "0400", true, 10, 1000);
        File untestedGpx = new File(RecordingFiles.writeTrack(activity, TestRecordings.fixes(T2, 3),
                TestRecordings.stamp(T2), "0400", true));

        assertEquals("CarCamera_VID_" + stamp + ".mp4", plain.getName());
        assertEquals("CarCamera_VID_" + stamp + ".gpx", plainGpx.getName());
        assertEquals("CarCamera_VID_20240305_060708_TL_0250.mp4", timelapse.getName());
        assertEquals("CarCamera_VID_20240304_060708_TL__N0400.mp4", untested.getName());
        assertEquals("CarCamera_VID_20240304_060708_TL__N0400.gpx", untestedGpx.getName());
        assertTrue(plainGpx.length() > 0 && untestedGpx.length() > 0);

        // pairFilesByName gives each video with its track, or with null when no track has the same
        // name, as for the timelapse here.
        Map<File, File> pairs = new HashMap<>();
        for (File[] pair : RecordingFiles.pairFilesByName(RecordingFiles.listVideoFiles(app), RecordingFiles.listGpxFiles(app))) {
            pairs.put(pair[0], pair[1]);
        }
        Map<File, File> expected = new HashMap<>();
        expected.put(plain, plainGpx);
        expected.put(timelapse, null);
        expected.put(untested, untestedGpx);
        assertEquals(expected, pairs);

        // The plain name holds the stamp of now, so its parsed time can only be checked to within
        // 10 s.
        assertTrue(Math.abs(RecordingFiles.getRecordingTimeMillis(plain) - System.currentTimeMillis()) < 10_000);
        assertEquals(T1, RecordingFiles.getRecordingTimeMillis(timelapse));
        assertEquals(T2, RecordingFiles.getRecordingTimeMillis(untestedGpx));
        // Speed digits give the interval in hundredths, so 0250 becomes 2.5 and 0400 becomes 4; a
        // name without digits gives 1.
        assertEquals(1f, RecordingFiles.getTimelapseInterval(plain), 0);
        assertEquals(2.5f, RecordingFiles.getTimelapseInterval(timelapse), 0);
        assertEquals(4f, RecordingFiles.getTimelapseInterval(untested), 0);

        Map<String, RowData> rows = byVideoName(loadHistory(app));
        RowData row = rows.get(plain.getName());
        assertEquals(plainGpx, row.gpxFile);
        assertFalse(row.isTimelapse);
        assertTrue(row.timelapseComputed);
        row = rows.get(timelapse.getName());
        assertEquals(T1, row.date.getTime());
        // Labels differ in digits: 2.5 shows as 2.50x, while 4 shows as 4x. An N before the speed
        // digits marks an interval not yet computed, which is why the untested row has
        // timelapseComputed false.
        assertEquals("2.50x", row.timelapseLabel);
        assertTrue(row.timelapseComputed);
        row = rows.get(untested.getName());
        assertEquals(T2, row.date.getTime());
        assertEquals(untestedGpx, row.gpxFile);
        assertEquals("4x", row.timelapseLabel);
        assertFalse(row.timelapseComputed);
    }

    @Test
    public void deletableMarkRenamesVideoAndTrackWhichStillParseAndPair() throws Exception {
        File video = TestRecordings.video(app, T1, "0400", true, 10, 1000);
        File gpx = TestRecordings.gpx(app, T1, "0400", true, 3);

        // Marking renames each file with _D before the extension. The old files are gone
        // afterwards, yet the marked names still parse for time and interval and still pair with
        // each other.
        File markedVideo = RecordingFiles.setDuplicateFlag(app, video, true);
        File markedGpx = RecordingFiles.setDuplicateFlag(app, gpx, true);
        assertEquals("CarCamera_VID_20240305_060708_TL__N0400_D.mp4", markedVideo.getName());
        assertEquals("CarCamera_VID_20240305_060708_TL__N0400_D.gpx", markedGpx.getName());
        assertTrue(markedVideo.exists() && markedGpx.exists());
        assertFalse(video.exists() || gpx.exists());
        assertArrayEquals(new File[]{markedVideo, markedGpx},
                RecordingFiles.pairFilesByName(RecordingFiles.listVideoFiles(app), RecordingFiles.listGpxFiles(app)).get(0));
        assertEquals(T1, RecordingFiles.getRecordingTimeMillis(markedVideo));
        assertEquals(4f, RecordingFiles.getTimelapseInterval(markedVideo), 0);
        RowData row = byVideoName(loadHistory(app)).get(markedVideo.getName());
        // The history shows the marked pair with isLocked set.
        assertTrue(row.isLocked);
        assertEquals("4x", row.timelapseLabel);
        assertFalse(row.timelapseComputed);
        assertEquals(T1, row.date.getTime());

        // Clearing the mark returns the original names, equal to the files first made.
        assertEquals(video, RecordingFiles.setDuplicateFlag(app, markedVideo, false));
        assertEquals(gpx, RecordingFiles.setDuplicateFlag(app, markedGpx, false));
        assertTrue(video.exists() && gpx.exists());
        assertFalse(byVideoName(loadHistory(app)).get(video.getName()).isLocked);
    }

    @Test
    public void rotaryDeletionRemovesTheOldestDeletablePairUntilNoneIsLeft() throws Exception {
        // Starts lie 1,000 s apart. kept is the oldest but never marked, so it must outlive every
        // deletion; first is the only marked recording with a track.
        File kept = TestRecordings.video(app, T1 - 4_000_000, null, false, 10, 1000);
        File first = RecordingFiles.setDuplicateFlag(app, TestRecordings.video(app, T1 - 3_000_000, null, false, 10, 1000), true);
        File firstGpx = RecordingFiles.setDuplicateFlag(app, TestRecordings.gpx(app, T1 - 3_000_000, null, false, 3), true);
        File second = RecordingFiles.setDuplicateFlag(app, TestRecordings.video(app, T1 - 2_000_000, "0250", false, 10, 1000), true);
        File third = RecordingFiles.setDuplicateFlag(app, TestRecordings.video(app, T1 - 1_000_000, null, false, 10, 1000), true);

        // newest first, as the history loads
        assertTrue(RecordingFiles.deleteRecordings(app, loadHistory(app), RecordHistoryActivity.sortDescending));
        // One call removes only the oldest marked recording together with its track; the newer
        // marked ones stay for later calls.
        assertFalse(first.exists() || firstGpx.exists());
        assertTrue(kept.exists() && second.exists() && third.exists());

        // oldest first, as the sort toggle leaves it
        ArrayList<RowData> rows = loadHistory(app);
        Collections.reverse(rows);
        // With the rows reversed to oldest first and the flag false, the call still picks the
        // oldest marked recording, second.
        assertTrue(RecordingFiles.deleteRecordings(app, rows, false));
        assertFalse(second.exists());
        assertTrue(kept.exists() && third.exists());

        assertTrue(RecordingFiles.deleteRecordings(app, loadHistory(app), true));
        assertFalse(third.exists());
        // With no marked recording left, the call returns false and deletes nothing, so the
        // unmarked kept file survives.
        assertFalse(RecordingFiles.deleteRecordings(app, loadHistory(app), true));
        assertTrue(kept.exists());
    }

    @Test
    public void remainingTimeFromFreeSpaceAndTheProfilesBitRates() {
        // 720p: 12 Mbit/s video, 128 kbit/s audio
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2,
                AppRunner.BIT_RATE_720P, 30, 1280, 720, 3, 128_000, 48_000, 2);
        // Video and audio together are 12,128,000 bit/s, which is 1,516,000 bytes a second, so
        // this free space lasts 1000 s, or 16:40.
        long free = 1_516_000_000L;
        assertEquals(new TimeCode("00", "16", "40"), RecordingFiles.computeRemainingTime(free, profile, false, 0));
        // With the flag set the audio is left out. 1,500,000 bytes a second gives about 1010.7 s,
        // shown as 16:50, and times 2.5 for the timelapse that is about 2526.7 s, shown as 42:06.
        assertEquals(new TimeCode("00", "16", "50"), RecordingFiles.computeRemainingTime(free, profile, true, 0));
        // a 2.5x timelapse (no sound) takes 2.5 s of driving per second of video
        assertEquals(new TimeCode("00", "42", "06"), RecordingFiles.computeRemainingTime(free, profile, true, 2.5f));
        // Ten times the space gives 10,000 s, which is 2:46:40, so the hours field is filled too.
        assertEquals(new TimeCode("02", "46", "40"), RecordingFiles.computeRemainingTime(10 * free, profile, false, 0));
        // 1,516,000 bytes a second for 60 s is 90,960,000 bytes. That is about 86.7 in units of
        // 1,048,576, matching the expected 87.
        assertEquals(87, RecordingFiles.getMegabytesPerMinute(profile));
    }

    @Test
    public void namesThatDoNotParseAreNotListedAndHaveNoTime() throws Exception {
        File folder = RecordingFiles.getRecordingDirectory(app);
        File holiday = new File(folder, "CarCamera_VID_holiday.mp4");
        // Two speed digits instead of four: this name is not listed, has no time and gives the
        // default interval 1.
        File shortSpeed = new File(folder, "CarCamera_VID_20240305_060708_TL_25.mp4");
        // clip.mp4 lacks the recording prefix, so none of the three files is listed.
        assertTrue(holiday.createNewFile() && shortSpeed.createNewFile() && new File(folder, "clip.mp4").createNewFile());

        assertEquals(0, RecordingFiles.listVideoFiles(app).length);
        assertEquals(-1, RecordingFiles.getRecordingTimeMillis(holiday));
        assertEquals(-1, RecordingFiles.getRecordingTimeMillis(shortSpeed));
        // A null file gives -1 rather than throwing.
        assertEquals(-1, RecordingFiles.getRecordingTimeMillis(null));
        assertEquals(1f, RecordingFiles.getTimelapseInterval(shortSpeed), 0);
        // With a null stamp no file is made and null comes back.
        assertNull(RecordingFiles.createRecordingFile(app, RecordingFiles.FileType.VIDEO, null, null, false));
    }
}
