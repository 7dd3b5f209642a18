/*
 * Last step of the lock-toggle animation: after the fade-in ends, it scales the delete icon back
 * to normal size over 150 ms.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.animation.Animator;

import com.mivonex.carcamerapro.util.EndAnimatorListener;

class ScaleBackListener extends EndAnimatorListener {
    final FadeInListener fadeIn;

    ScaleBackListener(FadeInListener fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fadeIn.fadeOut.listener.rowHolder.deleteIcon.animate().scaleX(1f).scaleY(1f).setDuration(150)
                .setListener(new EndAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                }).start();
    }
}
