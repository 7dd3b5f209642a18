/*
 * getInstance looks for a fragment tagged with the class name plus the config's name. If none is
 * found, it adds a retained RetainFragment and creates the cache on it once. Because
 * setRetainInstance keeps the fragment across activity re-creation, the same LruCache survives
 * rotation. Entries are counted in kilobytes: sizeOf charges each bitmap's byte count divided by
 * 1024 against the limit from ThumbnailConfig, and the least recently used entries go first.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Memory cache of the history's thumbnails by video path. It lives in a retained fragment of the
 * given FragmentManager, so a new RecordHistoryManager on the same activity finds it again.
 */
public class ThumbnailCache {
    private final LruCache<String, BitmapDrawable> memoryCache;

    private ThumbnailCache(ThumbnailConfig config) {
        memoryCache = new LruCache<String, BitmapDrawable>(config.getCacheSizeKilobytes()) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Must use the same unit as the limit, kilobytes. Example: a 320x180 bitmap at 4
                // bytes a pixel is 230400 bytes, counted as 225.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    static ThumbnailCache getInstance(FragmentManager fragmentManager, ThumbnailConfig config) {
        String tag = ThumbnailCache.class.getName() + "_" + config.name;
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            // The add is committed without a state check, so it also works after the activity has
            // saved its state. The cache is attached through the local reference right away,
            // without waiting for the commit to run.
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        // A fragment that already holds a cache keeps it, and the config passed now is ignored.
        if (fragment.cache == null) {
            fragment.cache = new ThumbnailCache(config);
        }
        return fragment.cache;
    }

    BitmapDrawable get(String videoPath) {
        return memoryCache.get(videoPath);
    }

    void put(String videoPath, BitmapDrawable drawable) {
        memoryCache.put(videoPath, drawable);
    }

    /**
     * The cache's name and its size as a fraction of the app's memory class.
     */
    public static class ThumbnailConfig {
        final String name;
        private final int memoryClassMegabytes;
        /**
         * Default 0.1. It must be set before the config reaches getInstance, since the size is
         * read only when a cache is first created.
         */
        private float cacheSizeFraction = 0.1f;

        public ThumbnailConfig(Context context, String name) {
            this.name = name;
            this.memoryClassMegabytes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        }

        public void setCacheSizeFraction(float cacheSizeFraction) {
            this.cacheSizeFraction = cacheSizeFraction;
        }

        int getCacheSizeKilobytes() {
            // Example: a memory class of 192 MB at the default 0.1 gives round(0.1 * 192 * 1024) =
            // 19661 KB.
            return Math.round(cacheSizeFraction * memoryClassMegabytes * 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        ThumbnailCache cache;

        public RetainFragment() {
            // Retaining keeps this instance, and so its cache, while the activity is destroyed and
            // re-created.
            setRetainInstance(true);
        }
    }
}
