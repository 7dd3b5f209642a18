/*
 * Supplies empty repeat and cancel callbacks, so subclasses need only implement animation start
 * and end.
 */
package com.mivonex.carcamerapro.util;

import android.animation.Animator;

public abstract class AnimatorAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationRepeat(Animator animation) {}

    @Override
    public void onAnimationCancel(Animator animation) {}

}
