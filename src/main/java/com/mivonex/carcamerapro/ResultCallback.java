/*
 * Reports one outcome: success, or failure with its exception.
 */
package com.mivonex.carcamerapro;

public abstract class ResultCallback {
    public abstract void onSuccess();
    public abstract void onError(Exception exception);
}
