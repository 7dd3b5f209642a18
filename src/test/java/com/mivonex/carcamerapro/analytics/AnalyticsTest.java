/*
 * Starts the app, clicks the shutter button, and checks Robolectric's captured log for the
 * "FirebaseAnalytics" tag. That log is where the shutter-recording event name should appear.
 */
package com.mivonex.carcamerapro.analytics;

import static org.junit.Assert.assertTrue;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.AppRunner;
import com.mivonex.carcamerapro.MainScreenSupport;
import com.mivonex.carcamerapro.PreviewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 18: an event of the running app goes through Analytics to the analytics stand-in, which logs it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void shutterClickEventReachesTheAnalyticsStandIn() {
        PreviewService service = AppRunner.start().get().getPreviewService();
        MainScreenSupport.click(MainScreenSupport.view(service, R.id.shutter_button));
        // startsWith lets anything logged after the event name, such as parameters, follow it and
        // still match.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("event start_rec_by_shutter_btn_click")));
    }
}
