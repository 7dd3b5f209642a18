/*
 * Tests BillingManager's premium and trial answers for purchases dated relative to the current
 * time, the billing screen's error state, offer order and purchase flow, and the dialogs shown
 * around the free trial. check() builds a new manager on a throwaway activity, waits for its
 * asynchronous callback and returns the answer. Purchases, SKU details, the last billing flow and
 * the static isPurchased and isSubscribed flags are static, shared state. resetBilling() therefore
 * clears them both before and after every test, so no test sees another's purchases.
 */
package com.mivonex.carcamerapro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.AppRunner;
import com.mivonex.carcamerapro.CarCameraActivity;
import com.mivonex.carcamerapro.CarCameraApplication;
import com.mivonex.carcamerapro.MainScreenSupport;
import com.mivonex.carcamerapro.settings.SettingsActivity;
import com.mivonex.carcamerapro.settings.SettingsFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 15: BillingManager's premium and trial checks on the billing stand-in, the billing screen, and the
 * free-trial and congratulations dialogs of the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * One day in milliseconds (86,400,000), used to date purchases some whole number of days back.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Carrying both annotations makes the reset run on both sides of each test, covering state
     * left by any earlier class too.
     */
    @Before
    @After
    public void resetBilling() {
        BillingClient.setTestPurchases(null);
        BillingClient.clearTestLastBillingFlow();
        BillingClient.setTestSkuDetails(null);
        CarCameraApplication.isPurchased = false;
        CarCameraApplication.isSubscribed = false;
    }

    private static Purchase purchase(String sku, long daysAgo, boolean autoRenewing) {
        // The purchase time is now minus daysAgo days; for example, 40 days gives a time
        // 3,456,000,000 ms ago.
        return new Purchase(sku, System.currentTimeMillis() - daysAgo * DAY, autoRenewing);
    }

    /** A fresh BillingManager (as each screen makes one) answering checkPremium, or checkTrial when trial. */
    private static boolean check(boolean trial, Purchase... purchases) {
        BillingClient.setTestPurchases(Arrays.asList(purchases));
        // A new activity and manager on every call means no answer from an earlier check can be
        // reused.
        BillingManager manager = new BillingManager(Robolectric.buildActivity(Activity.class).setup().get());
        // Stays null until the callback fires, which is what waitUntil polls for; result.get() is
        // then unboxed to the returned boolean.
        AtomicReference<Boolean> result = new AtomicReference<>();
        if (trial) {
            manager.checkTrial(result::set);
        } else {
            manager.checkPremium(result::set);
        }
        AppRunner.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void premiumAndTrialChecksFollowThePurchases() {
        // With no purchases at all, neither premium nor a trial is reported.
        assertFalse(check(false));
        assertFalse(check(true));
        // An auto-renewing purchase counts as premium regardless of its age, here 400 days.
        assertTrue(check(false, purchase("sub_per_1_month_1", 400, true)));
        // Not renewing: valid until purchase time plus its period (device time, the time server being unreachable)
        assertFalse(check(false, purchase("sub_per_1_month_1", 40, false)));
        // Forty days is past a one-month period but within a twelve-month one, so only this
        // purchase still counts.
        assertTrue(check(false, purchase("sub_per_12_months_1", 40, false)));
        // The trial counts at 10 days old but not at 20, so the trial's period ends somewhere
        // between those two ages.
        assertTrue(check(false, purchase("sub_per_1_month_trial_1", 10, false)));
        assertFalse(check(false, purchase("sub_per_1_month_trial_1", 20, false)));
        // The latest purchase decides
        assertTrue(check(false, purchase("sub_per_1_month_1", 5, false), purchase("sub_per_1_month_1", 100, false)));
        // checkTrial answers true even though this 20-day-old trial purchase no longer makes the
        // user premium, as the case above shows.
        assertTrue(check(true, purchase("sub_per_1_month_1", 40, false), purchase("sub_per_1_month_trial_1", 20, false)));
    }

    private BillingActivity openBillingScreen() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Idling lets the billing queries started in onCreate deliver their results before the
        // test reads the screen.
        AppRunner.idle();
        return activity;
    }

    /** The rows of the screen's list, laid out. */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // A fixed 1080×1920 measure and layout gives the list room to bind all its rows, which
        // getChildAt then reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void billingScreenFromSettingsWithoutOffersAsksToCheckTheInternet() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppRunner.idle();
        SettingsFragment fragment =
                (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Clicking the premium-subscriptions preference records an intent instead of launching
        // anything, so the test opens the screen from that intent itself.
        fragment.findPreference(settings.getString(R.string.key_settings_premium_subscriptions)).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());

        // Building from the captured intent gives the screen the same extras it would receive when
        // opened from settings.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, started).setup().get();
        AppRunner.idle();
        TextView error = activity.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.billing_make_sure_internet_is_connected), error.getText().toString());
        // No SKU details were set, so the list stays empty and only the internet-connection hint
        // shows.
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    private static SkuDetails offer(String sku, String price, long micros, String title) {
        // Every offer is of type "subs"; its description is derived as title + " of premium",
        // which the row test expects.
        return new SkuDetails(sku, "subs", price, micros, title, title + " of premium");
    }

    private static void giveOffers() {
        // Offers are given out of price order. Sorting by micros (3,990,000 < 9,990,000 <
        // 17,990,000 < 29,990,000) yields 1, 3, 6 and then 12 months.
        BillingClient.setTestSkuDetails(Arrays.asList(
                offer("sub_per_12_months_1", "29,99 €", 29_990_000L, "12 months"),
                offer("sub_per_1_month_1", "3,99 €", 3_990_000L, "1 month"),
                offer("sub_per_6_months_1", "17,99 €", 17_990_000L, "6 months"),
                offer("sub_per_3_months_2", "9,99 €", 9_990_000L, "3 months")));
    }

    @Test
    public void offersAreSortedByPriceAndARowBuysItsSku() {
        giveOffers();
        BillingActivity activity = openBillingScreen();
        assertEquals(View.GONE, activity.findViewById(R.id.error_textview).getVisibility());
        RecyclerView list = list(activity);
        String[] titles = {"1 month", "3 months", "6 months", "12 months"};
        String[] prices = {"3,99 €", "9,99 €", "17,99 €", "29,99 €"};
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.title));
            assertEquals(prices[i], text(list.getChildAt(i), R.id.price));
            assertEquals(titles[i] + " of premium", text(list.getChildAt(i), R.id.description));
        }

        // After sorting, child 1 is the three-month offer, so its button must start a flow for
        // sub_per_3_months_2.
        list.getChildAt(1).findViewById(R.id.state_button).performClick();
        AppRunner.idle();
        BillingFlowParams flow = BillingClient.getTestLastBillingFlow();
        assertEquals("sub_per_3_months_2", flow.getSku());
        assertEquals("subs", flow.getSkuType());
        // Starting a flow alone sets no purchase, because the test purchase list is still null.
        assertFalse(CarCameraApplication.isPurchased);
    }

    @Test
    public void aRowOfAnotherSkuThanThePurchaseOpensTheStoreSubscriptions() {
        giveOffers();
        // The user owns the one-month subscription, and row 3 is the twelve-month offer, a
        // different SKU.
        BillingClient.setTestPurchases(Collections.singletonList(purchase("sub_per_1_month_1", 3, true)));
        BillingActivity activity = openBillingScreen();
        list(activity).getChildAt(3).findViewById(R.id.state_button).performClick();
        AppRunner.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_already_subscribed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button both dismisses the dialog and opens the store's subscriptions page
        // for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals(Uri.parse("market://subscriptions?package=com.mivonex.carcamerafree"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void freeTrialDialogAfterTheTutorialLaunchesTheTrialAndAGrantedTrialIsCongratulated() {
        ActivityController<CarCameraActivity> main = AppRunner.start();
        View tutorial = MainScreenSupport.view(main.get().getPreviewService(), R.id.tutorial_page_0_layout);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.tutorial_skip).performClick();
        // 600 ms covers the 550 ms fade-out of the skipped page (a 100 ms delay plus 450 ms),
        // after which the free-trial dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        AlertDialog freeTrial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.dialog_message_free_trial),
                ((TextView) freeTrial.findViewById(android.R.id.message)).getText().toString());
        // The store grants the trial (the stand-in itself refuses every purchase flow)
        BillingClient.setTestPurchases(Collections.singletonList(purchase("sub_per_1_month_trial_1", 0, true)));
        // The purchase is set before the click, so the purchase check that follows the trial flow
        // finds it and sets both flags.
        freeTrial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals("sub_per_1_month_trial_1", BillingClient.getTestLastBillingFlow().getSku());
        assertTrue(CarCameraApplication.isPurchased);
        assertTrue(CarCameraApplication.isSubscribed);

        // Waits until a newer dialog has replaced the free-trial one, since the congratulations
        // dialog follows asynchronously.
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != freeTrial);
        AlertDialog congrats = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.dialog_message_congratulations_free_trial_message),
                ((TextView) congrats.findViewById(android.R.id.message)).getText().toString());
        congrats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // The congratulations button opens the store's page for the trial SKU, read back from the
        // next started activity.
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("market://subscriptions?sku=sub_per_1_month_trial_1&package=com.mivonex.carcamerafree",
                store.getDataString());
    }
}
