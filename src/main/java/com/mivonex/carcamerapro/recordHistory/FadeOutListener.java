/*
 * Second step of the lock-toggle animation: after the icon's 2x scale-up ends, it fades the icon
 * out and chains FadeInListener, passing along the long-click listener and row data it holds.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.animation.Animator;

import com.mivonex.carcamerapro.util.EndAnimatorListener;

class FadeOutListener extends EndAnimatorListener {
    final RenameLongClickListener listener;
    final RecordHistoryAdapter.RowData rowData;

    FadeOutListener(RenameLongClickListener listener, RecordHistoryAdapter.RowData rowData) {
        this.listener = listener;
        this.rowData = rowData;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Fades out over 100 ms after a 100 ms delay; the new listener replaces this one on the
        // view's animator.
        listener.rowHolder.deleteIcon.animate().alpha(0f)
                .setDuration(100).setStartDelay(100)
                .setListener(new FadeInListener(this))
                .start();
    }
}
