/*
 * Gives onAnimationEnd an empty body, so subclasses implement only the start callback.
 */
package com.mivonex.carcamerapro.util;

import android.animation.Animator;

/**
 * Subclasses override only onAnimationStart.
 */
public abstract class StartAnimatorListener extends AnimatorAdapter {

    @Override
    public void onAnimationEnd(Animator animation) {}

}
