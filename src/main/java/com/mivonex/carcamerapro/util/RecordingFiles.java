/*
 * Names recordings from a kept timestamp plus optional timelapse digits. It decides their folder:
 * the document tree stored in preferences, mapped to a path, or else the app's external movies
 * folder. It creates, lists, pairs, renames and deletes recordings, going through
 * DocumentsContract whenever a tree is stored. It also derives figures from names and camcorder
 * profiles: start time, timelapse multiplier, space used and free, megabytes per minute and
 * remaining time. getTimestamp(NEW) must run before any LAST lookup, and getRecordingDirectory
 * sets the shared usingDefaultLocation flag that writeTrack reads.
 */
package com.mivonex.carcamerapro.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.mivonex.carcamerapro.gpx.GpxDateFormats;
import com.mivonex.carcamerapro.gpx.GpxWriter;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryAdapter;

import java.io.File;
import java.io.FileDescriptor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Naming and storage of the recordings. A recording is
 * CarCamera_VID_<yyyyMMdd_HHmmss>[_TL_[_N]<dddd>][_D].mp4 with its track beside it under the same
 * name ending in .gpx: _TL_ marks a timelapse whose four digits are its speed multiplier (0250 is
 * 2.5x), _N a timelapse that is not computed yet, and _D a recording that rotary recording may
 * delete.
 */
public class RecordingFiles {

    /**
     * Chooses both the extension and, for documents, the MIME type.
     */
    public enum FileType {VIDEO, GPX}

    public enum TimestampMode {NEW, LAST}

    /**
     * False while the recordings go to the storage folder chosen as a document tree. Set on every
     * look-up of the recording directory.
     */
    public static boolean usingDefaultLocation = true;

    // Groups: 1 timestamp, 2 "_N", 3 speed digits, 4 extension.
    private static final Pattern FILE_NAME = Pattern.compile("CarCamera_VID_(\\d{8}_\\d{6})(?:_TL_(_N)?(\\d{4}))?(?:_D)?\\.(mp4|gpx)");

    /**
     * Null until the first NEW call. A LAST before any NEW therefore returns null, and
     * createRecordingFile and createRecordingDescriptor answer that with null.
     */
    private static String lastTimestamp;
    // Kept open so the descriptor handed out stays valid while it is written.
    private static ParcelFileDescriptor openDescriptor;

    /**
     * NEW makes a stamp of the current time and keeps it, LAST returns the kept one, so the track
     * written on stop gets the name of its video.
     */
    public static String getTimestamp(TimestampMode mode) {
        if (mode == TimestampMode.NEW) {
            // fileNameFormat must give 8 digits, an underscore and 6 digits, or FILE_NAME will not
            // match. Such a file would then be skipped by listings and by getRecordingTimeMillis.
            lastTimestamp = GpxDateFormats.fileNameFormat.format(new Date());
        }
        return lastTimestamp;
    }

    private static String buildFileName(FileType type, String timestamp, String speedDigits, boolean notComputed) {
        String name = "CarCamera_VID_" + timestamp;
        if (speedDigits != null) {
            // Example: timestamp T with digits "0250", not yet computed, gives
            // CarCamera_VID_T_TL__N0250.mp4, with two underscores. _D is never added here; only
            // the rename methods set it.
            name += "_TL_" + (notComputed ? "_N" : "") + speedDigits;
        }
        return name + (type == FileType.VIDEO ? ".mp4" : ".gpx");
    }

    /**
     * Only names the file; the recorder or the track writer creates it. Null without a directory.
     */
    public static File createRecordingFile(Context context, FileType type, String timestamp, String speedDigits, boolean notComputed) {
        File directory = getRecordingDirectory(context);
        // A null timestamp means no NEW stamp has been made yet.
        if (directory == null || timestamp == null) {
            return null;
        }
        return new File(directory, buildFileName(type, timestamp, speedDigits, notComputed));
    }

    /**
     * Creates the file as a document in the chosen storage tree and opens it for writing.
     */
    public static FileDescriptor createRecordingDescriptor(Context context, FileType type, String timestamp, String speedDigits, boolean notComputed) {
        Uri treeUri = PreferenceStore.getUriStorageLocation(context);
        if (treeUri == null || timestamp == null) {
            return null;
        }
        try {
            // The tree's own folder as a document URI, so new documents go straight into the
            // chosen folder.
            Uri directoryUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri documentUri = DocumentsContract.createDocument(context.getContentResolver(), directoryUri,
                    type == FileType.VIDEO ? "video/mp4" : "application/gpx+xml", buildFileName(type, timestamp, speedDigits, notComputed));
            if (documentUri == null) {
                return null;
            }
            // Opened read-write and kept in the static field. The returned FileDescriptor stays
            // usable only while that ParcelFileDescriptor is open.
            openDescriptor = context.getContentResolver().openFileDescriptor(documentUri, "rw");
            return openDescriptor != null ? openDescriptor.getFileDescriptor() : null;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    /**
     * Writes the track beside its video and returns its path, or null when it has no place.
     */
    public static String writeTrack(Activity activity, List<Location> locations, String timestamp, String speedDigits, boolean notComputed) {
        // The File is built even under tree storage. Its path is what the caller gets back, and it
        // is where the track is written when no descriptor can be made.
        File gpxFile = createRecordingFile(activity, FileType.GPX, timestamp, speedDigits, notComputed);
        if (gpxFile == null) {
            return null;
        }
        FileDescriptor fd = null;
        // The flag was just set by the getRecordingDirectory call inside createRecordingFile.
        if (!usingDefaultLocation) {
            fd = createRecordingDescriptor(activity, FileType.GPX, timestamp, speedDigits, notComputed);
        }
        if (fd != null) {
            GpxWriter.write(fd, timestamp, locations);
        } else {
            GpxWriter.write(gpxFile, timestamp, locations);
        }
        return gpxFile.getPath();
    }

    /**
     * The chosen storage folder, else the app's movies folder. Null when neither can be made.
     */
    public static File getRecordingDirectory(Context context) {
        File directory = null;
        Uri treeUri = PreferenceStore.getUriStorageLocation(context);
        if (treeUri != null) {
            String path = DocumentPathResolver.getPathFromTreeUri(treeUri, context);
            if (path != null) {
                directory = new File(path);
            }
        }
        // Set before the fallback, so it is false exactly when a stored tree mapped to a path.
        usingDefaultLocation = directory == null;
        if (directory == null) {
            directory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }
        // An existing folder is returned as it is. A missing one is created with its parents, and
        // if creation fails the result is null.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    public static boolean isUsingUriStorage(Context context) {
        return PreferenceStore.getUriStorageLocation(context) != null;
    }

    public static File[] listVideoFiles(Context context) {
        return listFiles(context, "mp4");
    }

    public static File[] listGpxFiles(Context context) {
        return listFiles(context, "gpx");
    }

    /**
     * Only names that parse are listed, so other files in the folder never reach the history.
     */
    private static File[] listFiles(Context context, String extension) {
        File directory = getRecordingDirectory(context);
        // listFiles gives null for a missing or unreadable folder. That case and a null directory
        // both end in an empty array, never null.
        File[] files = directory != null ? directory.listFiles() : null;
        List<File> found = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                Matcher matcher = FILE_NAME.matcher(file.getName());
                // Group 4 is the extension, so "mp4" keeps videos only. isFile keeps out folders
                // whose names happen to match.
                if (file.isFile() && matcher.matches() && matcher.group(4).equals(extension)) {
                    found.add(file);
                }
            }
        }
        return found.toArray(new File[0]);
    }

    /**
     * One {video, GPX or null} pair per video, matched on the name without its extension.
     */
    public static ArrayList<File[]> pairFilesByName(File[] videoFiles, File[] gpxFiles) {
        ArrayList<File[]> pairs = new ArrayList<>();
        // Each video scans every GPX file. A video without a matching track gets null as its
        // second entry.
        for (File video : videoFiles) {
            File gpx = null;
            for (File candidate : gpxFiles) {
                // Base names include any _TL_ and _D parts, so a video and a track pair only while
                // both carry the same flags.
                if (baseName(candidate.getName()).equals(baseName(video.getName()))) {
                    gpx = candidate;
                    break;
                }
            }
            pairs.add(new File[]{video, gpx});
        }
        return pairs;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        // Cuts at the last dot, so a name without a dot is kept whole.
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * True when the file is gone. Under URI storage the document is deleted through its tree.
     */
    public static boolean deleteFile(Context context, File file) {
        // The choice depends on whether a tree is stored in preferences, not on where the given
        // File lies.
        if (isUsingUriStorage(context)) {
            try {
                return DocumentsContract.deleteDocument(context.getContentResolver(), getDocumentUri(context, file));
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return false;
            }
        }
        return file.delete();
    }

    /**
     * Deletes the oldest recording marked _D and its GPX. False when no such recording is left
     * or its video could not be deleted.
     */
    public static boolean deleteRecordings(Context context, ArrayList<RecordHistoryAdapter.RowData> rows, boolean descending) {
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            // With descending set, the rows are walked from the end. Only the first row with
            // isLocked in that walk is deleted, so each call removes at most one recording.
            RecordHistoryAdapter.RowData row = rows.get(descending ? rows.size() - 1 - i : i);
            if (row.isLocked) {
                if (row.gpxFile != null) {
                    // The track's delete result is ignored; only the video's decides the return
                    // value.
                    deleteFile(context, row.gpxFile);
                }
                return deleteFile(context, row.videoFile);
            }
        }
        return false;
    }

    /**
     * True adds _D before the extension, false removes it. Returns the renamed file, the same
     * file when the name does not change, or null when the rename fails.
     */
    public static File setDuplicateFlag(Context context, File file, boolean duplicate) {
        String newName = flaggedName(file.getName(), duplicate);
        if (newName.equals(file.getName())) {
            return file;
        }
        File renamed = new File(file.getParentFile(), newName);
        // renameTo reports failure as false, which becomes null here.
        return file.renameTo(renamed) ? renamed : null;
    }

    /**
     * The same as setDuplicateFlag for a file in the document tree.
     */
    public static File renameDocumentFile(Context context, File file, boolean duplicate) {
        String newName = flaggedName(file.getName(), duplicate);
        if (newName.equals(file.getName())) {
            return file;
        }
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), getDocumentUri(context, file), newName);
            // The returned File is rebuilt from the old parent and the new name, not from the
            // renamed document's URI.
            return renamed != null ? new File(file.getParentFile(), newName) : null;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    private static String flaggedName(String name, boolean duplicate) {
        String base = baseName(name);
        // Example: "X_D.mp4" with false gives "X.mp4"; with true it stays "X_D.mp4", so the
        // callers return the same File.
        String extension = name.substring(base.length());
        // Any existing _D is removed first, so the flag is never doubled.
        if (base.endsWith("_D")) {
            base = base.substring(0, base.length() - 2);
        }
        return base + (duplicate ? "_D" : "") + extension;
    }

    // A file directly in the tree's folder: its document id is the folder's plus its name.
    private static Uri getDocumentUri(Context context, File file) {
        Uri treeUri = PreferenceStore.getUriStorageLocation(context);
        String folderId = DocumentsContract.getTreeDocumentId(treeUri);
        // A volume root id ends in ':' (as in "primary:"), so the name follows it directly. A
        // folder id such as "primary:Movies" needs a '/' before the name.
        String documentId = folderId.endsWith(":") ? folderId + file.getName() : folderId + "/" + file.getName();
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    public static void scanMediaFile(Context context, String path) {
        // With null MIME types the scanner infers the type from the extension. With no callback,
        // the call returns before the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static int getFreeMegabytes(Context context) {
        File directory = getRecordingDirectory(context);
        // getFreeSpace counts all free bytes on the folder's volume, floored to whole MiB; the
        // result is 0 without a directory.
        return directory != null ? (int) (directory.getFreeSpace() / (1024 * 1024)) : 0;
    }

    public static int getOccupiedMegabytes(Context context) {
        // Integer division floors the result, so 1.9 MiB is reported as 1.
        return (int) (getOccupiedBytes(context) / (1024 * 1024));
    }

    /**
     * The size of the recordings and their tracks, not of anything else in the folder.
     */
    public static long getOccupiedBytes(Context context) {
        long bytes = 0;
        for (File file : listVideoFiles(context)) bytes += file.length();
        for (File file : listGpxFiles(context)) bytes += file.length();
        return bytes;
    }

    /**
     * Video and audio bit rates as megabytes per minute, rounded up. 0 without a profile.
     */
    public static int getMegabytesPerMinute(CamcorderProfile profile) {
        if (profile == null) {
            return 0;
        }
        // The cast to long before multiplying keeps large bit rates from overflowing int. Example:
        // 17,000,000 + 128,000 bit/s gives 17,128,000 * 60 / 8 = 128,460,000 bytes a minute, which
        // rounds up to 123 MiB.
        long bytesPerMinute = (long) (profile.videoBitRate + profile.audioBitRate) * 60 / 8;
        return (int) ((bytesPerMinute + 1024 * 1024 - 1) / (1024 * 1024));
    }

    /**
     * The recording time the free bytes hold at the profile's bit rates. A timelapse multiplier
     * above 0 stretches it, since each second of video then takes that many seconds to record.
     */
    public static TimeCode computeRemainingTime(long freeBytes, CamcorderProfile profile, boolean withoutAudio, float multiplier) {
        // The profile must not be null here, unlike in getMegabytesPerMinute.
        long bitsPerSecond = profile.videoBitRate + (withoutAudio ? 0 : profile.audioBitRate);
        // Example: 1,073,741,824 free bytes at 12,128,000 bit/s last about 708 s; a multiplier of
        // 2.5 makes that about 1771 s.
        double seconds = freeBytes * 8d / bitsPerSecond;
        // A multiplier of 0 or below leaves the real-time length unchanged.
        if (multiplier > 0) {
            seconds *= multiplier;
        }
        return AppUtils.formatDuration((long) (seconds * 1000));
    }

    /**
     * The recording's start from its name, or -1 when the name does not parse.
     */
    public static long getRecordingTimeMillis(File file) {
        if (file == null) {
            return -1;
        }
        Matcher matcher = FILE_NAME.matcher(file.getName());
        if (!matcher.matches()) {
            return -1;
        }
        try {
            // Group 1 is the timestamp, parsed with the same format that made the name.
            return GpxDateFormats.fileNameFormat.parse(matcher.group(1)).getTime();
        } catch (ParseException e) {
            ErrorLogger.logException(e);
            return -1;
        }
    }

    /**
     * The timelapse multiplier from the name, 0250 giving 2.5. 1 (real time) for any other name.
     */
    public static float getTimelapseInterval(File file) {
        if (file != null) {
            Matcher matcher = FILE_NAME.matcher(file.getName());
            if (matcher.matches() && matcher.group(3) != null) {
                // Example: "0250" parses to 250, and dividing by 100f gives 2.5. Names marked _N
                // are parsed the same way. A name without _TL_ has no group 3 and falls through to
                // 1.
                return Integer.parseInt(matcher.group(3)) / 100f;
            }
        }
        return 1f;
    }
}
