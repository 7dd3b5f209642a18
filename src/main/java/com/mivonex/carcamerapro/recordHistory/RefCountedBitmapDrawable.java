/*
 * Wraps a bitmap in a drawable that counts its users and recycles the bitmap once both the use and
 * hold counts are zero or below, the recycle-when-unused flag is set, and the bitmap is not
 * already recycled.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/*
 * Recycles its bitmap once it is neither referenced nor held and is marked to be recycled when unused.
 */
class RefCountedBitmapDrawable extends BitmapDrawable {
    private int refCount = 0;
    private int holdCount = 0;
    private boolean recycleWhenUnused;

    RefCountedBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    private synchronized boolean isBitmapUsable() {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Moves the use count up or down under the lock, then rechecks whether the bitmap can be
     * recycled; the recheck takes the same lock again.
     */
    void updateUsage(boolean use) {
        synchronized (this) {
            if (use) {
                refCount++;
            } else {
                refCount--;
            }
        }
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        if (refCount <= 0 && holdCount <= 0 && recycleWhenUnused && isBitmapUsable()) {
            getBitmap().recycle();
        }
    }
}
