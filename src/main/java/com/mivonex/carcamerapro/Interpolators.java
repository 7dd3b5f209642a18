package com.mivonex.carcamerapro;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Interpolators shared by the app's animations.
 */
public final class Interpolators {

    /**
     * The shutter button's animations: the animators' own default, slow at both ends.
     */
    public static final TimeInterpolator DEFAULT = new AccelerateDecelerateInterpolator();
}
