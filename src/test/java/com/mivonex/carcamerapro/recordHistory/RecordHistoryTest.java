/*
 * Tests the record history screen on recordings written to disk before each test at fixed ages:
 * today, yesterday, 7, 30 and 60 days back. The screen is opened from the intent fired by the
 * overlay's history button. screen() scrolls to every position and turns each holder into a line
 * of text, so tests compare whole screens with string lists. Other tests cover edit mode, in which
 * a long press renames a video and its GPX with a "_D" mark, swipe deletion with undo, and taps
 * that open the player. Time only moves through settle(), so each action is followed by enough
 * idling for its work to finish.
 */
package com.mivonex.carcamerapro.recordHistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.AppRunner;
import com.mivonex.carcamerapro.HistoryPlayerActivity;
import com.mivonex.carcamerapro.MainScreenSupport;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the record history screen, opened by the overlay's history button, on recordings made at run time. */
@RunWith(RobolectricTestRunner.class)
public class RecordHistoryTest {

    private Application app;
    // today (GPX), yesterday (timelapse 2.5x), 7 days ago (untested timelapse 4x, GPX), 30 days ago, 60 days ago
    private long todayMs, yesterdayMs, weekMs, monthMs, olderMs;
    private File today, todayGpx, yesterday, week, weekGpx, month, older;
    private ActivityController<RecordHistoryActivity> history;
    private RecyclerView list;

    @Before
    public void makeRecordings() throws Exception {
        app = AppRunner.app();
        // Every other timestamp is derived from this single value, so the dates that date() builds
        // match the files.
        long now = TestRecordings.seconds(System.currentTimeMillis());
        todayMs = now;
        // A negative hour keeps the current time of day, so this is exactly one day back.
        yesterdayMs = daysAgo(now, 1, -1);
        // at 01:00 on the first day of each period (a period starts at midnight)
        weekMs = daysAgo(now, 7, 1);
        monthMs = daysAgo(now, 30, 1);
        olderMs = daysAgo(now, 60, 1);
        today = TestRecordings.video(app, todayMs, null, false, 1_572_864, 65_000);
        todayGpx = TestRecordings.gpx(app, todayMs, null, false, 60);
        yesterday = TestRecordings.video(app, yesterdayMs, "0250", false, 5 * 1_048_576, 30_000);
        week = TestRecordings.video(app, weekMs, "0400", true, 1_048_576, 10_000);
        weekGpx = TestRecordings.gpx(app, weekMs, "0400", true, 40);
        month = TestRecordings.video(app, monthMs, null, false, 2 * 1_048_576, 3_723_000);
        older = TestRecordings.video(app, olderMs, null, false, 100_000, 5_000);
        // a name the history cannot parse, in the same folder
        assertTrue(new File(today.getParentFile(), "CarCamera_VID_holiday.mp4").createNewFile());
    }

    /**
     * Uses Calendar in the default time zone; adding -days to DAY_OF_YEAR rolls back across month
     * and year ends. An hour of 0 or more then pins the time to that hour:00:00.000, so hour 1
     * gives 01:00 of that day.
     */
    private static long daysAgo(long now, int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        if (hour >= 0) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar.getTimeInMillis();
    }

    /** The app's start, then its history button; the history screen as the service's intent opens it. */
    private void openHistory() {
        // The button yields an intent rather than a started activity, so the screen is built from
        // that intent below.
        Intent intent = MainScreenSupport.pressHistoryButton();
        assertEquals(RecordHistoryActivity.class.getName(), intent.getComponent().getClassName());
        history = Robolectric.buildActivity(RecordHistoryActivity.class, intent).setup();
        list = history.get().findViewById(R.id.record_history_recycler_view);
        settle(50);
    }

    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecordHistoryAdapter.RowViewHolder holder(int position) {
        // Only laid-out positions have holders, so the list scrolls first; otherwise
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        settle(20);
        return (RecordHistoryAdapter.RowViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** What the screen shows, row by row: "# header" or "date | duration | size[ | map][ | timelapse]". */
    private List<String> screen() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecordHistoryAdapter.RowViewHolder h = holder(i);
            // Every holder carries both a header frame and a row layout, and exactly one of them
            // shows.
            if (h.headerFrame.getVisibility() == View.VISIBLE) {
                assertEquals(View.GONE, h.rowLayout.getVisibility());
                shown.add("# " + h.headerTextView.getText());
            } else {
                shown.add(h.titleText.getText() + " | " + h.durationView.getText() + " | " + h.sizeView.getText()
                        + (h.mapIcon.getVisibility() == View.VISIBLE ? " | map" : "")
                        + (h.timelapseValueText.getVisibility() == View.VISIBLE ? " | " + h.timelapseValueText.getText() : ""));
            }
        }
        // Scrolls back to the top, so the list is left in a known position for the next call.
        holder(0);
        return shown;
    }

    private static String date(long millis) {
        // Expected dates use the default locale's short date and time format, which the rows must
        // match.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    private List<String> newestFirst() {
        // Values trace from makeRecordings: 1,572,864 / 1,048,576 gives 1.5 MB, 65,000 ms is
        // 00:01:05, 3,723,000 ms is 01:02:03, and 100,000 bytes (about 0.095 MB) shows as 0.1 MB.
        return Arrays.asList(
                "# Today", date(todayMs) + " | 00:01:05 | 1.5 MB | map",
                "# Yesterday", date(yesterdayMs) + " | 00:00:30 | 5 MB | 2.50x",
                "# Last 7 days", date(weekMs) + " | 00:00:10 | 1 MB | map | 4x",
                "# Last 30 days", date(monthMs) + " | 01:02:03 | 2 MB",
                "# Older than 30 days", date(olderMs) + " | 00:00:05 | 0.1 MB");
    }

    @Test
    public void listsRecordingsNewestFirstUnderDateHeadersAndTheSortToggleReversesThem() {
        openHistory();
        assertEquals(newestFirst(), screen());
        // every row gets its video's frame as thumbnail, loaded off the main thread
        AppRunner.waitUntil(() -> holder(1).thumbnailView.getDrawable() != null);

        // The toggle reverses both the header order and the row order; a second press restores
        // newest-first.
        history.get().findViewById(R.id.record_history_sort_button).performClick();
        settle(50);
        assertEquals(Arrays.asList(
                "# Older than 30 days", date(olderMs) + " | 00:00:05 | 0.1 MB",
                "# Last 30 days", date(monthMs) + " | 01:02:03 | 2 MB",
                "# Last 7 days", date(weekMs) + " | 00:00:10 | 1 MB | map | 4x",
                "# Yesterday", date(yesterdayMs) + " | 00:00:30 | 5 MB | 2.50x",
                "# Today", date(todayMs) + " | 00:01:05 | 1.5 MB | map"), screen());
        history.get().findViewById(R.id.record_history_sort_button).performClick();
        settle(50);
        assertEquals(newestFirst(), screen());
    }

    @Test
    public void editModeShowsTheMarksAndLongPressTogglesTheDeletableMarkOnVideoAndTrack() {
        openHistory();
        RecordHistoryAdapter.RowViewHolder row = holder(1);
        assertEquals(View.GONE, row.deleteIcon.getVisibility());
        history.get().findViewById(R.id.record_history_edit_button).performClick();
        settle(50);
        row = holder(1);
        assertEquals(View.VISIBLE, row.deleteIcon.getVisibility());
        assertEquals(R.drawable.ic_check_black, icon(row));

        // Marking inserts "_D" before the extension, and the matching GPX is renamed along with
        // the video.
        File markedVideo = new File(today.getPath().replace(".mp4", "_D.mp4"));
        File markedGpx = new File(todayGpx.getPath().replace(".gpx", "_D.gpx"));
        row.itemLayout.performLongClick();
        // Gives the rename and the rebind time to finish before the files and the icon are
        // checked.
        settle(1000);
        assertTrue(markedVideo.exists() && markedGpx.exists());
        assertFalse(today.exists() || todayGpx.exists());
        assertEquals(R.drawable.ic_delete_forever, icon(row));

        row.itemLayout.performLongClick();
        settle(1000);
        assertTrue(today.exists() && todayGpx.exists());
        assertFalse(markedVideo.exists() || markedGpx.exists());
        assertEquals(R.drawable.ic_check_black, icon(row));

        history.get().findViewById(R.id.record_history_edit_button).performClick();
        settle(50);
        assertEquals(View.GONE, holder(1).deleteIcon.getVisibility());
    }

    @Test
    public void aRowHolderReboundAsAHeaderNeitherOpensNorRenames() {
        openHistory();
        RecordHistoryAdapter.RowViewHolder row = holder(1);
        // RecyclerView hands the row's holder on to the "Today" header, as when it recycles it.
        ((RecordHistoryAdapter) list.getAdapter()).bindViewHolder(row, 0);
        ShadowToast.reset();
        shadowOf(history.get()).clearNextStartedActivities();
        row.itemLayout.performClick();
        assertNull(shadowOf(history.get()).getNextStartedActivity());
        row.itemLayout.performLongClick();
        settle(1000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(today.exists() && todayGpx.exists());
    }

    private static int icon(RecordHistoryAdapter.RowViewHolder row) {
        // getCreatedFromResId returns the drawable resource id, so callers can compare it with
        // R.drawable constants.
        return shadowOf(row.deleteIcon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deleteOffersUndoThenDeletesBothFilesAndTheHeaderLeftEmpty() {
        openHistory();
        history.get().findViewById(R.id.record_history_edit_button).performClick();
        settle(50);

        swipe(5); // 7 days ago, with its GPX
        assertFalse(screen().contains(newestFirst().get(5)));
        // Searches the whole window for the visible "Undo" text and clicks it, restoring the row
        // and both files.
        click(find(history.get().getWindow().getDecorView(), "Undo"));
        settle(1000);
        assertEquals(newestFirst(), screen());
        assertTrue(week.exists() && weekGpx.exists());

        swipe(5);
        settle(5000); // the undo offer ends
        assertEquals("Deleted video and GPX file: " + week.getName(), ShadowToast.getTextOfLatestToast());
        assertFalse(week.exists() || weekGpx.exists());
        List<String> left = new ArrayList<>(newestFirst());
        // Indices 4 and 5 are the "Last 7 days" header and its only row, so removing the row also
        // drops the header that is left empty.
        left.subList(4, 6).clear();
        assertEquals(left, screen());

        swipe(7); // the last row, alone under its header
        settle(5000);
        assertEquals("Deleted video: " + older.getName(), ShadowToast.getTextOfLatestToast());
        assertFalse(older.exists());
        // After the earlier removal, indices 6 and 7 are the "Older than 30 days" header and the
        // deleted row.
        left.subList(6, 8).clear();
        assertEquals(left, screen());

        // Position 5 is now the 30-day row. Destroying the screen while undo is still offered
        // completes the deletion and touches no other file.
        swipe(5); // still offered for undo when the screen closes
        history.pause().stop().destroy();
        assertFalse(month.exists());
        assertTrue(today.exists() && todayGpx.exists() && yesterday.exists());
    }

    /** A finger drags the row at this position across the list to the right. */
    private void swipe(int position) {
        View row = holder(position).itemView;
        float x = 10;
        // Presses at the vertical centre of the row, near the list's left edge.
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of width/12 each carry the finger 10/12 of the list width to the right.
            // Moves come 16 ms apart, with the release at 176 ms (11 × 16).
            x += list.getWidth() / 12f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, x, y, 0));
        settle(1000);
    }

    private static View find(View view, String text) {
        // Returns the first shown TextView, depth first, whose text equals the given string, or
        // null if none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        // Fails at this point, rather than with a NullPointerException, when find() found nothing.
        assertNotNull(view);
        view.performClick();
        AppRunner.idle();
    }

    @Test
    public void tapOpensThePlayerWithTheRowsFilesAndTimelapseState() {
        openHistory();
        // Position 5 is the 7-day row, which has a GPX. Each getBooleanExtra default below is the
        // opposite of the expected value, so a missing extra fails the assertion.
        holder(5).itemLayout.performClick();
        Intent player = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(HistoryPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(week, player.getSerializableExtra("video_file"));
        assertEquals(weekGpx, player.getSerializableExtra("gpx_file"));
        assertFalse(player.getBooleanExtra("is_timelapse_computed", true));

        holder(3).itemLayout.performClick();
        player = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(yesterday, player.getSerializableExtra("video_file"));
        // The yesterday recording has no GPX, so the extra is null.
        assertEquals(null, player.getSerializableExtra("gpx_file"));
        assertTrue(player.getBooleanExtra("is_timelapse_computed", false));
    }
}
