/*
 * Third step of the lock-toggle animation on a row's delete icon: once the fade-out ends, it swaps
 * the icon image, fades it back in and hands off to ScaleBackListener.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.animation.Animator;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.EndAnimatorListener;

import androidx.core.content.ContextCompat;

class FadeInListener extends EndAnimatorListener {
    final FadeOutListener fadeOut;

    FadeInListener(FadeOutListener fadeOut) {
        this.fadeOut = fadeOut;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        int iconId = R.drawable.ic_check_black;
        // Reads isLocked after RenameLongClickListener has already flipped it, so a locked row
        // gets the delete-forever icon and an unlocked one the check icon.
        if (fadeOut.rowData.isLocked) iconId = R.drawable.ic_delete_forever;

        fadeOut.listener.rowHolder.deleteIcon.setImageDrawable(ContextCompat.getDrawable(fadeOut.listener.adapter.context, iconId));
        fadeOut.listener.rowHolder.deleteIcon.animate().alpha(1f)
                .setDuration(100).setStartDelay(100)
                .setListener(new ScaleBackListener(this))
                .start();
    }
}
