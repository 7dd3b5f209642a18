/*
 * Gives onAnimationStart an empty body, so subclasses implement only the end callback.
 */
package com.mivonex.carcamerapro.util;

import android.animation.Animator;

/**
 * Subclasses override only onAnimationEnd.
 */
public abstract class EndAnimatorListener extends AnimatorAdapter {

    @Override
    public void onAnimationStart(Animator animation) {}

}
