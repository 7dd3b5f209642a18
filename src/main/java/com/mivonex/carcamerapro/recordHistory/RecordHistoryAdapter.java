/*
 * Shows the recording history as a list of recordings grouped under date headers. loadHistory
 * builds the data off the UI thread: it pairs video files with GPX files, turns each pair into a
 * RowData parsed from the video's file name and metadata, sorts newest first, inserts headers and
 * stores the list in RecordHistoryActivity.historyRows. Binding uses a single view type whose
 * header part or item part is shown per row, and long presses go to RenameLongClickListener.
 * Deletion is two-phase: markRow moves rows out into markedRows, unmarkRow restores the latest,
 * and the delete methods remove the marked rows' files. The regroup methods strip headers, re-sort
 * and rebuild headers, recording the order in RecordHistoryActivity.sortDescending.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.HistoryPlayerActivity;
import com.mivonex.carcamerapro.ResultCallback;
import com.mivonex.carcamerapro.gpx.GpxDateFormats;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.ErrorLogger;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class RecordHistoryAdapter extends RecyclerView.Adapter<RecordHistoryAdapter.RowViewHolder> {

    /**
     * Formats each row's title from its parsed date with the default pattern and locale; one
     * instance is shared by all rows.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat();
    /**
     * One retriever reused for every file read in buildRows; each setDataSource call points it at
     * the next video.
     */
    private static final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    private boolean editMode;
    /**
     * Rows taken out of the list by markRow and awaiting deletion or undo, in marking order:
     * deleteFirstMarkedRow works from the front, unmarkRow from the back.
     */
    private ArrayList<RowData> markedRows = new ArrayList<>();

    final Context context;
    /**
     * The displayed list with header rows included; it is the caller's list object itself, so
     * marking, unmarking and regrouping change it in place.
     */
    ArrayList<RowData> rows;
    /**
     * Supplies thumbnails; when null, loadThumbnail does nothing.
     */
    private final RecordHistoryManager thumbnailLoader;

    RecordHistoryAdapter(Context context, ArrayList<RowData> rows, RecordHistoryManager thumbnailLoader) {
        this.context = context;
        this.thumbnailLoader = thumbnailLoader;
        this.rows = rows;
    }

    /**
     * Deletes the video and GPX file of every marked row without checking individual results, then
     * forgets all marks; the rows stay out of the list because markRow already removed them. Does
     * nothing when no row is marked.
     */
    void deleteMarkedFiles() {
        if (markedRows != null && markedRows.size() > 0) {
            for (RowData rowData : markedRows) {
                if (rowData.videoFile != null) RecordingFiles.deleteFile(context, rowData.videoFile);
                if (rowData.gpxFile != null) RecordingFiles.deleteFile(context, rowData.gpxFile);
            }
            markedRows.clear();
        }
    }

    /**
     * Deletes the files of the oldest marked row, shows a toast saying which files went, drops the
     * mark and may remove a header left empty. position is used only for that header check.
     */
    void deleteFirstMarkedRow(int position) {
        if (markedRows.size() > 0) {
            RowData rowData = markedRows.get(0);
            if (rowData != null) {
                boolean videoDeleted = false;
                boolean gpxDeleted = false;
                if (rowData.videoFile != null)
                    videoDeleted = RecordingFiles.deleteFile(context, rowData.videoFile);
                if (rowData.gpxFile != null)
                    gpxDeleted = RecordingFiles.deleteFile(context, rowData.gpxFile);
                // Toast cases: both deleted, neither deleted (including a row with no files), only
                // the video, or only the GPX file. Example: a row with a video but no GPX file
                // whose delete succeeds lands in the video-only case.
                if (videoDeleted && gpxDeleted) {
                    Toast.makeText(context, context.getString(R.string.record_history_toast_deleted_both) + " " + rowData.videoFile.getName(), Toast.LENGTH_SHORT).show();
                } else if (!videoDeleted && !gpxDeleted) {
                    String name = "";
                    if (rowData.videoFile != null) name = rowData.videoFile.getName();
                    Toast.makeText(context, context.getString(R.string.record_history_toast_couldnt_delete_both) + " " + name, Toast.LENGTH_SHORT).show();
                } else if (videoDeleted) {
                    Toast.makeText(context, context.getString(R.string.record_history_toast_deleted_video) + " " + rowData.videoFile.getName(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.record_history_toast_deleted_gpx) + " " + rowData.gpxFile.getName(), Toast.LENGTH_SHORT).show();
                }
                // The mark is dropped even when nothing was deleted, so a failed delete does not
                // put the row back into the list.
                markedRows.remove(0);
                // If something was deleted and position now lies between two headers (or after a
                // last header), the first header has lost all its rows and is removed. Example:
                // [Today, Yesterday, r1] at position 1 removes index 0.
                if (videoDeleted || gpxDeleted) {
                    if (position - 1 < rows.size() &&
                            position > 0 && rows.get(position - 1).isHeader &&
                            (rows.size() == position || rows.get(position).isHeader)) {
                        rows.remove(position - 1);
                    }
                }
            }
        }
    }

    /**
     * Moves the row at position to the end of markedRows. None of these list edits calls a notify
     * method, so the view changes only when the caller notifies it.
     */
    void markRow(int position) {
        markedRows.add(rows.get(position));
        rows.remove(position);
    }

    /**
     * Puts the most recently marked row back at position, undoing the last markRow when given the
     * same position; does nothing when no row is marked.
     */
    void unmarkRow(int position) {
        if (markedRows.size() > 0) {
            rows.add(position, markedRows.get(markedRows.size() - 1));
            markedRows.remove(markedRows.size() - 1);
        }
    }

    /**
     * Header rows have no date and would make compareTo throw, so they are stripped before
     * sorting; reversing the ascending sort gives newest first, and headers are rebuilt for that
     * order.
     */
    void regroupRowsDescending() {
        removeHeaderRows(rows);
        Collections.sort(rows);
        Collections.reverse(rows);
        RecordHistoryActivity.sortDescending = true;
        addDateHeaders(context, rows, true);
    }

    /**
     * Work runs on a new background thread and the callback is invoked on that same thread, not
     * the UI thread. With a null context nothing runs and the callback is never called.
     */
    public static void loadHistory(final Context context, final ResultCallback callback) {
        if (context != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        File[] videoFiles = RecordingFiles.listVideoFiles(context);
                        File[] gpxFiles = RecordingFiles.listGpxFiles(context);

                        // Each entry is a two-element array; RowData reads index 0 as the video
                        // and index 1 as the GPX file.
                        ArrayList<File[]> fileList = RecordingFiles.pairFilesByName(videoFiles, gpxFiles);//<video file, gpx file>

                        // The list is stored in the static RecordHistoryActivity.historyRows
                        // before onSuccess, so the callback reads the rows from there.
                        RecordHistoryActivity.historyRows = buildRows(context, fileList);
                        Collections.sort(RecordHistoryActivity.historyRows);
                        Collections.reverse(RecordHistoryActivity.historyRows);
                        RecordHistoryActivity.sortDescending = true;

                        addDateHeaders(context, RecordHistoryActivity.historyRows, true);
                        callback.onSuccess();
                    } catch (Exception e) {
                        // Any exception, including one that escapes buildRows, is logged and
                        // passed to onError.
                        ErrorLogger.logException(e);
                        callback.onError(e);
                    }
                }
            }.start();
        }
    }

    /**
     * Builds one RowData per file pair from the video's file name (lock marker, optional timelapse
     * speed, then the recording date), with duration from the file's metadata and size from its
     * length.
     */
    private static ArrayList<RecordHistoryAdapter.RowData> buildRows(Context context, ArrayList<File[]> files) {
        ArrayList<RecordHistoryAdapter.RowData> rows = new ArrayList<>();

        for (File[] fileTuple : files) {
            RecordHistoryAdapter.RowData rowData = new RecordHistoryAdapter.RowData(fileTuple);
            try {
                String durString = null;
                String fileName = fileTuple[0].getName();

                // Checked before the markers are stripped, because the replace below removes every
                // "_D".
                if (fileName.contains("_D")) rowData.isLocked = true;

                // After these removals the remaining text must be the date text accepted by
                // GpxDateFormats.fileNameFormat, possibly followed by the timelapse parts handled
                // next.
                fileName = fileName.replace("CarCamera", "").replace("_VID_", "").replace(".mp4", "").replace("_D", "");

                if (fileName.contains("_TL_")) {
                    fileName = fileName.replace("_TL_", "");
                    float speed;
                    String speedText;
                    // The last four characters hold the speed with two implied decimals: "0250"
                    // becomes "02.50", 2.5, labelled "2.50" plus "x" with the default locale's
                    // separator, while "0400" gives 4.0, labelled "4x".
                    String speedString = fileName.substring(fileName.length() - 4);
                    speedString = speedString.substring(0, 2) + "." + speedString.substring(2);
                    speed = Float.parseFloat(speedString);
                    if (speed == (long) speed) {
                        speedText = Long.toString((long) speed) + "x";
                    } else {
                        speedText = String.format(Locale.getDefault(), "%.2f", speed) + "x";
                    }

                    rowData.isTimelapse = true;
                    rowData.timelapseLabel = speedText;
                    rowData.timelapseSpeed = speed;

                    // The speed digits are cut off before the "_N" test and the date parse, so
                    // they are not read as part of the date.
                    fileName = fileName.substring(0, fileName.length() - 4);

                    // A "_N" marker makes timelapseComputed false, and non-timelapse rows always
                    // get true; the value goes to the player as is_timelapse_computed.
                    rowData.timelapseComputed = !fileName.contains("_N");

                    fileName = fileName.replace("_N", "");
                } else {
                    rowData.isTimelapse = false;
                    rowData.timelapseComputed = true;
                    rowData.timelapseLabel = null;
                }

                try {
                    // Any metadata failure is swallowed and leaves durString null, which becomes
                    // an empty duration text instead of skipping the row.
                    metadataRetriever.setDataSource(context, Uri.fromFile(fileTuple[0]));
                    durString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (Exception ignored) {
                }
                rowData.durationText = durString != null ? AppUtils.formatDuration(Long.parseLong(durString)).toString() : "";
                // Bytes to mebibytes shown with at most one decimal: 5,767,168 bytes is 5.5 and
                // shows as "5.5 MB", and exactly 3,145,728 bytes shows as "3 MB".
                double size = (double) fileTuple[0].length() / (1024 * 1024);
                rowData.sizeText = new DecimalFormat("#.#").format(size) + " MB";
                // A ParseException here is logged and the row is still added by finally, with date
                // and dateString left null; any other exception also adds the row but then ends
                // the whole build.
                rowData.date = GpxDateFormats.fileNameFormat.parse(fileName);
                rowData.dateString = dateFormat.format(rowData.date);
            } catch (ParseException e) {
                ErrorLogger.logException(e);
            } finally {
                rows.add(rowData);
            }
        }
        return rows;
    }

    private void removeHeaderRows(ArrayList<RowData> rows) {
        if (rows == null) return;
        ArrayList<Integer> positionsToRemove = new ArrayList<>();
        // Indices are collected from the end backward, so each removal leaves the indices still to
        // be removed unchanged.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).isHeader) positionsToRemove.add(i);
        }
        for (Integer integer : positionsToRemove) {
            // The int cast selects remove(int index) rather than remove(Object).
            rows.remove((int) integer);
        }
    }

    @Override
    public void onBindViewHolder(final RowViewHolder holder, int position) {
        // One layout serves both row kinds, so each branch sets the visibility of both the item
        // and header parts; a recycled holder would otherwise keep its previous look.
        if (!rows.get(position).isHeader) {
            holder.headerFrame.setVisibility(View.GONE);
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText(rows.get(position).dateString);

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so the
                    // row opened is the one now shown after rows were marked or moved; a holder no
                    // longer in the adapter ignores the click.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent(context, HistoryPlayerActivity.class);
                        intent.putExtra("video_file", rows.get(holder.getAdapterPosition()).videoFile);
                        intent.putExtra("gpx_file", rows.get(holder.getAdapterPosition()).gpxFile);
                        intent.putExtra("is_timelapse_computed", rows.get(holder.getAdapterPosition()).timelapseComputed);

                        context.startActivity(intent);
                    }
                }
            });

            // A new listener per bind ties long presses to this holder; it looks up its row itself
            // at press time.
            holder.itemLayout.setOnLongClickListener(new RenameLongClickListener(this, holder));

            //if there is GPX data
            if (rows.get(position).gpxFile != null) {
                holder.mapIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mapIcon.setVisibility(View.GONE);
            }

            //if there is timelapse data
            if (rows.get(position).isTimelapse) {
                holder.timelapseValueText.setText(rows.get(position).timelapseLabel);
                holder.timelapseValueText.setVisibility(View.VISIBLE);
            } else {
                holder.timelapseValueText.setVisibility(View.GONE);
            }

            // A missing duration or size hides the text but keeps its space (INVISIBLE), so the
            // rest of the row does not shift.
            if (rows.get(position).durationText != null) {
                holder.durationView.setText(rows.get(position).durationText);
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.durationView.setVisibility(View.INVISIBLE);
            }
            if (rows.get(position).sizeText != null) {
                holder.sizeView.setText(rows.get(position).sizeText);
                holder.sizeView.setVisibility(View.VISIBLE);
            } else {
                holder.sizeView.setVisibility(View.INVISIBLE);
            }

            // Edit mode decides whether the icon is shown; the lock state below decides its image.
            if (editMode) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
            // Before Lollipop the deprecated Resources.getDrawable is used because
            // Context.getDrawable does not exist there.
            if (rows.get(position).isLocked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.deleteIcon.setImageDrawable(context.getDrawable(R.drawable.ic_delete_forever));
                } else {
                    //noinspection deprecation
                    holder.deleteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete_forever));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.deleteIcon.setImageDrawable(context.getDrawable(R.drawable.ic_check_black));
                } else {
                    //noinspection deprecation
                    holder.deleteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_black));
                }
            }

            // Thumbnail loading is delegated to the RecordHistoryManager by file path.
            loadThumbnail(holder.thumbnailView, rows.get(position).videoFile);
        } else {//header
            // A recycled row holder must not open or rename anything from its header.
            holder.itemLayout.setOnClickListener(null);
            holder.itemLayout.setOnLongClickListener(null);
            holder.headerTextView.setText(rows.get(position).headerTitle);
            // The first header sits at the top and gets no shadow; every later header shows one.
            if (position != 0) {
                holder.headerShadow.setVisibility(View.VISIBLE);
            } else {
                holder.headerShadow.setVisibility(View.GONE);
            }
            holder.headerFrame.setVisibility(View.VISIBLE);
            holder.rowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same as regroupRowsDescending without the reverse: oldest first, with headers placed for
     * ascending order.
     */
    void regroupRowsAscending() {
        removeHeaderRows(rows);
        Collections.sort(rows);
        RecordHistoryActivity.sortDescending = false;
        addDateHeaders(context, rows, false);
    }

    /**
     * Inserts header rows into a date-sorted list in place. The buckets are today, yesterday,
     * after the 7-day cutoff, after the 30-day cutoff, and older; a header goes before the first
     * row of each non-empty bucket. descendingOrder must match how the rows are sorted, because it
     * decides how insert indices are shifted.
     */
    private static void addDateHeaders(Context context, ArrayList<RowData> rows, boolean descendingOrder) {
        int todayIndex = 0;
        int yesterdayIndex = 0;
        int last7DaysIndex = 0;
        int last30DaysIndex = 0;
        int olderIndex = 0;
        int headerIndex = 0;
        boolean isTodayAdded, isYesterdayAdded, isLast7DaysAdded, isLast30DaysAdded, isOlderAdded;
        isTodayAdded = isYesterdayAdded = isLast7DaysAdded = isLast30DaysAdded = isOlderAdded = false;

        // Today is matched only by calendar date, so its time of day does not matter.
        GregorianCalendar calendarToday = new GregorianCalendar();
        Date currentDate = new Date();
        calendarToday.setTime(currentDate);

        // Yesterday and both cutoffs are moved to midnight so buckets cover whole days. Example:
        // at 15:00 on the 20th, yesterday starts at 00:00 on the 19th and the 7-day cutoff is
        // 00:00 on the 13th, so a recording on the 15th falls in the last-7-days bucket.
        GregorianCalendar calendarYesterday = new GregorianCalendar();
        calendarYesterday.setTime(currentDate);
        calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);
        calendarYesterday.clear(Calendar.HOUR);
        calendarYesterday.set(Calendar.HOUR_OF_DAY, 0);
        calendarYesterday.clear(Calendar.MINUTE);
        calendarYesterday.clear(Calendar.SECOND);
        calendarYesterday.clear(Calendar.MILLISECOND);

        GregorianCalendar calendarLast7Days = new GregorianCalendar();
        calendarLast7Days.setTime(currentDate);
        calendarLast7Days.add(Calendar.DAY_OF_YEAR, -7);
        calendarLast7Days.clear(Calendar.HOUR);
        calendarLast7Days.set(Calendar.HOUR_OF_DAY, 0);
        calendarLast7Days.clear(Calendar.MINUTE);
        calendarLast7Days.clear(Calendar.SECOND);
        calendarLast7Days.clear(Calendar.MILLISECOND);

        GregorianCalendar calendarLast30Days = new GregorianCalendar();
        calendarLast30Days.setTime(currentDate);
        calendarLast30Days.add(Calendar.DAY_OF_YEAR, -30);
        calendarLast30Days.clear(Calendar.HOUR);
        calendarLast30Days.set(Calendar.HOUR_OF_DAY, 0);
        calendarLast30Days.clear(Calendar.MINUTE);
        calendarLast30Days.clear(Calendar.SECOND);
        calendarLast30Days.clear(Calendar.MILLISECOND);

        // Because rows are sorted, the first row seen in each bucket is where its header belongs;
        // the *Added flags only mean that a row of the bucket was seen, and the headers are
        // inserted after the loop.
        for (int i = 0; i < rows.size(); i++) {
            RowData row = rows.get(i);
            GregorianCalendar rowCalendar = new GregorianCalendar();
            rowCalendar.setTime(row.date);

            if ((calendarToday.get(Calendar.YEAR) == rowCalendar.get(Calendar.YEAR) &&
                    calendarToday.get(Calendar.MONTH) == (rowCalendar.get(Calendar.MONTH)) && calendarToday.get(Calendar.DAY_OF_MONTH) == rowCalendar.get(Calendar.DAY_OF_MONTH)) && !isTodayAdded) { //today
                todayIndex = i;
                isTodayAdded = true;
            } else if ((calendarToday.get(Calendar.YEAR) == rowCalendar.get(Calendar.YEAR) &&
                    calendarToday.get(Calendar.MONTH) == (rowCalendar.get(Calendar.MONTH)) && calendarToday.get(Calendar.DAY_OF_MONTH) == rowCalendar.get(Calendar.DAY_OF_MONTH)) && isTodayAdded) {
                // If today header is already added, do nothing
            } else if ((calendarYesterday.get(Calendar.YEAR) == rowCalendar.get(Calendar.YEAR) &&
                    calendarYesterday.get(Calendar.MONTH) == (rowCalendar.get(Calendar.MONTH)) && calendarYesterday.get(Calendar.DAY_OF_MONTH) == rowCalendar.get(Calendar.DAY_OF_MONTH)) && !isYesterdayAdded) { //yesterday
                yesterdayIndex = i;
                isYesterdayAdded = true;
            } else if ((calendarYesterday.get(Calendar.YEAR) == rowCalendar.get(Calendar.YEAR) &&
                    calendarYesterday.get(Calendar.MONTH) == (rowCalendar.get(Calendar.MONTH)) && calendarYesterday.get(Calendar.DAY_OF_MONTH) == rowCalendar.get(Calendar.DAY_OF_MONTH)) && isYesterdayAdded) {
                // If yesterday header is already added, do nothing
            } else if (rowCalendar.before(calendarYesterday) && rowCalendar.after(calendarLast7Days) && !isLast7DaysAdded) { //7 days
                last7DaysIndex = i;
                isLast7DaysAdded = true;
            } else if (rowCalendar.before(calendarYesterday) && rowCalendar.after(calendarLast7Days) && isLast7DaysAdded) {
                // If 7 days header is already added, do nothing
            } else if (rowCalendar.before(calendarLast7Days) && rowCalendar.after(calendarLast30Days) && !isLast30DaysAdded) { //30 days
                last30DaysIndex = i;
                isLast30DaysAdded = true;
            } else if (rowCalendar.before(calendarLast7Days) && rowCalendar.after(calendarLast30Days) && isLast30DaysAdded) {
                // If 30 days header is already added, do nothing
            } else if (rowCalendar.before(calendarLast30Days) && !isOlderAdded) { //older
                olderIndex = i;
                isOlderAdded = true;
            }
        }
        // Headers are inserted in bucket order from today to older. Newest first, every header
        // already inserted sits above the next bucket, so the index is shifted by their count:
        // rows [t1, t2, y1, o1] give Today at 0, Yesterday at 1+2=3 and Older at 2+3=5, yielding
        // [Today, t1, t2, Yesterday, y1, Older, o1].
        if (isTodayAdded) {
            RowData headerItem = new RowData(null);
            headerItem.isHeader = true;
            headerItem.headerTitle = context.getString(R.string.record_history_today);
            rows.add(headerIndex + todayIndex, headerItem);
        }
        if (isYesterdayAdded) {
            RowData headerItem = new RowData(null);
            headerItem.isHeader = true;
            headerItem.headerTitle = context.getString(R.string.record_history_yesterday);
            headerIndex = 0;
            // Oldest first, every header inserted so far lies below the next bucket's first row,
            // so recorded indices need no shift.
            if (descendingOrder && isTodayAdded) headerIndex = 1;
            rows.add(headerIndex + yesterdayIndex, headerItem);
        }
        if (isLast7DaysAdded) {
            RowData headerItem = new RowData(null);
            headerItem.isHeader = true;
            headerItem.headerTitle = context.getString(R.string.record_history_last_7_days);
            headerIndex = 0;
            if (descendingOrder) {
                if (isTodayAdded) headerIndex = 1;
                if (isYesterdayAdded) headerIndex++;
            }
            rows.add(headerIndex + last7DaysIndex, headerItem);
        }
        if (isLast30DaysAdded) {
            RowData headerItem = new RowData(null);
            headerItem.isHeader = true;
            headerItem.headerTitle = context.getString(R.string.record_history_last_30_days);
            headerIndex = 0;
            if (descendingOrder) {
                if (isTodayAdded) headerIndex++;
                if (isYesterdayAdded) headerIndex++;
                if (isLast7DaysAdded) headerIndex++;
            }
            rows.add(headerIndex + last30DaysIndex, headerItem);
        }
        if (isOlderAdded) {
            RowData headerItem = new RowData(null);
            headerItem.isHeader = true;
            headerItem.headerTitle = context.getString(R.string.record_history_older_than_30_days);
            headerIndex = 0;
            if (descendingOrder) {
                if (isTodayAdded) headerIndex++;
                if (isYesterdayAdded) headerIndex++;
                if (isLast7DaysAdded) headerIndex++;
                if (isLast30DaysAdded) headerIndex++;
            }
            rows.add(headerIndex + olderIndex, headerItem);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return rows != null ? rows.size() : 0;
    }

    private void loadThumbnail(ImageView imageView, File videoFile) {
        if (thumbnailLoader != null && videoFile != null && imageView != null) {
            thumbnailLoader.loadThumbnail(videoFile.getPath(), imageView);
        }
    }

    /**
     * Only stores the flag; rows already bound keep their icon visibility until they are rebound.
     */
    void setEditMode(boolean isEditing) {
        editMode = isEditing;
    }


    @Override
    public RecordHistoryAdapter.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be a LinearLayout because the holder takes one; passing false
        // leaves attaching to the RecyclerView.
        LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_record_history, parent, false);
        return new RecordHistoryAdapter.RowViewHolder(row);
    }

    /**
     * Caches the child views of one row layout, which holds both the header frame and the item
     * row.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        LinearLayout rowLayout;
        FrameLayout headerFrame;
        View headerShadow;
        ImageView thumbnailView;
        TextView titleText;
        ImageView mapIcon;
        TextView timelapseValueText;
        ImageView deleteIcon;
        TextView durationView;
        TextView sizeView;
        TextView headerTextView;

        RowViewHolder(LinearLayout row) {
            super(row);
            itemLayout = row;
            rowLayout = row.findViewById(R.id.row_item_linear_layout);
            headerFrame = row.findViewById(R.id.row_header_frame_layout);
            headerShadow = row.findViewById(R.id.row_header_shadow);
            thumbnailView = row.findViewById(R.id.row_video_thumbnail_iv);
            titleText = row.findViewById(R.id.row_title_tv);
            mapIcon = row.findViewById(R.id.row_map_icon);
            timelapseValueText = row.findViewById(R.id.row_timelapse_value_tv);
            deleteIcon = row.findViewById(R.id.delete_iv);
            durationView = row.findViewById(R.id.row_file_duration_tv);
            sizeView = row.findViewById(R.id.row_file_size_tv);
            headerTextView = row.findViewById(R.id.row_header_text_view);
        }
    }

    /**
     * One list entry: either a recording, with files and display text filled in by buildRows, or a
     * header, with isHeader and headerTitle set and no files or date.
     */
    public static class RowData implements Comparable<RowData> {
        public File videoFile;//video file
        public File gpxFile;//gpx file
        public Date date;//datetime of the recording, parsed from the file name
        public String dateString;//datetime to string
        public boolean isTimelapse;//was it recorded in a timelapse mode
        /**
         * Display form of timelapseSpeed, such as "4x"; null for normal recordings.
         */
        public String timelapseLabel;
        public float timelapseSpeed;
        /**
         * False only for timelapse files whose name carries the "_N" marker.
         */
        public boolean timelapseComputed;
        public boolean isHeader;
        public String durationText;
        public String sizeText;
        public String headerTitle;
        public boolean isLocked;

        /**
         * A null array makes a header row with no files; otherwise index 0 is the video and index
         * 1 the GPX file.
         */
        RowData(File[] file) {
            if (file != null) {
                videoFile = file[0];
                gpxFile = file[1];
            }
        }

        /**
         * Orders by recording date, oldest first; both rows need a non-null date, so header rows
         * must not be sorted.
         */
        @Override
        public int compareTo(RowData rowData) {
            return date.compareTo(rowData.date);
        }

        @Override
        public String toString() {
            return "RecordHistoryRowData{" +
                    "videoFile=" + videoFile +
                    ", gpxFile=" + gpxFile +
                    ", date=" + date +
                    ", dateString='" + dateString +
                    ", isTimelapse=" + isTimelapse +
                    '}';
        }
    }
}
