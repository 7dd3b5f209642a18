/*
 * Long-pressing a recording row toggles its lock state by renaming its video and GPX files, using
 * document-file renaming under URI storage and the duplicate flag otherwise. It then plays a
 * scale-up, fade-out, icon swap, fade-in and scale-back animation on the delete icon through
 * FadeOutListener, FadeInListener and ScaleBackListener.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.view.View;
import android.widget.Toast;

import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;

class RenameLongClickListener implements View.OnLongClickListener {

    private File videoResult;
    private File gpxResult;
    final RecordHistoryAdapter adapter;
    final RecordHistoryAdapter.RowViewHolder rowHolder;

    RenameLongClickListener(RecordHistoryAdapter adapter, RecordHistoryAdapter.RowViewHolder rowHolder) {
        this.adapter = adapter;
        this.rowHolder = rowHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        // The row is looked up by the holder's current adapter position at press time.
        RecordHistoryAdapter.RowData rowData = adapter.rows.get(rowHolder.getAdapterPosition());
        videoResult = null;
        gpxResult = null;
        if (rowData.videoFile != null) {
            // Each file is asked to take the opposite of the current lock state; a null result
            // counts as a failed rename.
            if (RecordingFiles.isUsingUriStorage(adapter.context)) {
                videoResult = RecordingFiles.renameDocumentFile(adapter.context, rowData.videoFile, !rowData.isLocked);
            } else {
                videoResult = RecordingFiles.setDuplicateFlag(adapter.context, rowData.videoFile, !rowData.isLocked);
            }
        }
        if (rowData.gpxFile != null) {
            if (RecordingFiles.isUsingUriStorage(adapter.context)) {
                gpxResult = RecordingFiles.renameDocumentFile(adapter.context, rowData.gpxFile, !rowData.isLocked);
            } else {
                gpxResult = RecordingFiles.setDuplicateFlag(adapter.context, rowData.gpxFile, !rowData.isLocked);
            }
        }
        // Row state changes only when the video rename returns a file; a track whose rename
        // failed keeps its old file. The icon animation runs either way.
        if (videoResult != null) {
            rowData.isLocked = !rowData.isLocked;
            rowData.videoFile = videoResult;
            if (gpxResult != null) rowData.gpxFile = gpxResult;
        } else {
            Toast.makeText(adapter.context, "Couldn't rename file.", Toast.LENGTH_SHORT).show();
        }
        rowHolder.deleteIcon.animate().scaleX(2f).scaleY(2f).setDuration(150).setListener(new FadeOutListener(this, rowData)).start();

        // Returning true consumes the long press, so the row's click listener does not also open
        // the player.
        return true;
    }
}
