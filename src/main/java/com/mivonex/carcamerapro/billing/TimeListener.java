/*
 * Receives the network time, or null when it could not be read.
 */
package com.mivonex.carcamerapro.billing;

import java.util.Date;

public interface TimeListener {
    void onTimeReceived(Date date);
}
