/*
 * Holds the splash timer and the pending-dialog state that the activity writes after a permission
 * denial and that its queued dialog action reads back and clears. When the timer ends it calls the
 * view's onDelayFinished.
 */
package com.mivonex.carcamerapro.splash;

import android.os.CountDownTimer;

import com.mivonex.carcamerapro.base.MvpPresenter;

public class SplashPresenter extends MvpPresenter<SplashView> {

    private boolean actionPending = false;
    private String pendingDialog;
    /**
     * Total 200 ms with a 200 ms tick interval, so it acts as one delayed callback; onTick does
     * nothing.
     */
    private DelayTimer delayTimer = new DelayTimer(200, 200);

    public SplashPresenter() {
    }

    // Public methods

    public void startDelay() {
        delayTimer.start();
    }

    public boolean isActionPending() {
        return actionPending;
    }

    public void setActionPending(boolean actionPending) {
        this.actionPending = actionPending;
    }

    public String getPendingDialog() {
        return pendingDialog;
    }

    public void setPendingDialog(String pendingDialog) {
        this.pendingDialog = pendingDialog;
    }

    private class DelayTimer extends CountDownTimer {

        public DelayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            view.onDelayFinished();
        }
    }

}
