/*
 * Serves thumbnail requests from the main thread. A cached drawable is shown at once. Otherwise
 * the single worker thread reads a frame, scales it, caches it and posts it back to the main
 * looper. There the frame is set only if the view's tag still names the same path. The cache stays
 * absent until addThumbnailCache runs, and nothing loads at all until setEnabled(true).
 */
package com.mivonex.carcamerapro.recordHistory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.mivonex.carcamerapro.util.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the history's thumbnails: a frame of each video, scaled to the thumbnail size, read on a
 * worker thread and kept in the ThumbnailCache.
 */
public class RecordHistoryManager {
    private final Resources resources;
    private final int thumbWidth;
    private final int thumbHeight;
    /**
     * A single thread, so frames are read one at a time, in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ThumbnailCache thumbnailCache;
    /**
     * Starts false, so loadThumbnail returns at once until setEnabled(true) is called.
     */
    private boolean enabled;

    public RecordHistoryManager(Context context, int thumbWidth, int thumbHeight) {
        this.resources = context.getResources();
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
    }

    public void addThumbnailCache(FragmentManager fragmentManager, ThumbnailCache.ThumbnailConfig config) {
        thumbnailCache = ThumbnailCache.getInstance(fragmentManager, config);
    }

    /**
     * While disabled, loadThumbnail leaves the ImageView as it is.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The ImageView's tag holds the path it waits for. A recycled row asks for another path
     * before the frame arrives, so the late frame is then only cached.
     */
    public void loadThumbnail(final String videoPath, final ImageView imageView) {
        if (!enabled) return;
        imageView.setTag(videoPath);
        BitmapDrawable cached = thumbnailCache != null ? thumbnailCache.get(videoPath) : null;
        // Set even when it is null, so a recycled view drops the previous row's image while its
        // own frame loads.
        imageView.setImageDrawable(cached);
        if (cached != null) return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = readThumbnail(videoPath);
                // An unreadable video leaves the view empty and caches nothing, so the next bind
                // reads it again.
                if (drawable == null) return;
                if (thumbnailCache != null) thumbnailCache.put(videoPath, drawable);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoPath.equals(imageView.getTag())) imageView.setImageDrawable(drawable);
                    }
                });
            }
        });
    }

    private BitmapDrawable readThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime() with no time lets the platform pick a representative frame.
            // extractThumbnail then center-crops and scales it to exactly thumbWidth by
            // thumbHeight.
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) return null;
            return new RefCountedBitmapDrawable(resources, ThumbnailUtils.extractThumbnail(frame, thumbWidth, thumbHeight));
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        } finally {
            // release always runs, even after a failure. Its own exceptions are dropped so they
            // cannot replace the result already chosen.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
