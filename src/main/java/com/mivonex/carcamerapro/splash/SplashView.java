package com.mivonex.carcamerapro.splash;

import com.mivonex.carcamerapro.base.MvpView;

/**
 * Callbacks from SplashPresenter into the splash screen.
 */
public interface SplashView extends MvpView {

    /**
     * Triggered when delay is finished on the start of the application
     */
    void onDelayFinished();

}
