/*
 * Drives the first-start tutorial and the rotary-recording tutorial through the running activity
 * under Robolectric. Each test puts preferences and purchases in place, then calls start(), which
 * caches the activity and its overlay view. It then clicks tutorial buttons and checks four
 * things: page visibility and alpha, whether the shutter, resolution and settings buttons are
 * enabled, the completion flags in PreferenceStore, and the latest dialog. Every click is followed
 * by settle(), so assertions see finished fades rather than frames in between. Test purchases are
 * cleared after each test, so a premium purchase made in one test never reaches the next.
 */
package com.mivonex.carcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.PreferenceStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the six-page tutorial on the first start and the rotary-recording tutorial. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Overlay ids of the six tutorial pages in display order; page(i) indexes this array, so i
     * must be 0 to 5.
     */
    private static final int[] PAGES = {R.id.tutorial_page_0_layout, R.id.tutorial_page_1_layout,
            R.id.tutorial_page_2_layout, R.id.tutorial_page_3_layout, R.id.tutorial_page_4_layout,
            R.id.tutorial_page_5_layout};

    /**
     * Set by start() and null until then, so every helper that reads the overlay needs start() to
     * have run first.
     */
    private CarCameraActivity activity;
    private View overlay;

    /**
     * The rotary tutorial's hand animation loops for as long as it shows. Robolectric's Choreographer would
     * otherwise run frames on every idle with the clock moved on, so idling would never end: frames run
     * here only as the test moves the clock (settle(), and AppRunner's waits).
     */
    @Before
    public void pauseChoreographer() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void noPurchases() {
        BillingClient.setTestPurchases(null);
    }

    private void start() {
        // The preferences and purchases a test depends on are always set before this call, because
        // the activity starts here.
        activity = AppRunner.start().get();
        overlay = activity.previewService.userInterface.overlayView;
        settle();
    }

    /** A page fades out, then the next fades in, each after 100 ms over 450 ms: 1.1 s, run a frame at a time. */
    private static void settle() {
        // 80 steps of 16 ms advance the clock 1280 ms, which covers the 1.1 s page change with
        // some margin. Stepping one frame at a time lets the paused Choreographer run each
        // animation frame in turn.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private View page(int i) {
        return overlay.findViewById(PAGES[i]);
    }

    private void click(View page, int buttonId) {
        page.findViewById(buttonId).performClick();
        // Settling after every click means the next assertion sees the page change complete, not
        // halfway through a fade.
        settle();
    }

    private boolean controlsEnabled() {
        // Uses && so that any one disabled control gives false; a showing tutorial keeps them
        // disabled.
        return overlay.findViewById(R.id.shutter_button).isEnabled()
                && overlay.findViewById(R.id.buttonChangeResolution).isEnabled()
                && overlay.findViewById(R.id.setting_button).isEnabled();
    }

    private static boolean isFreeTrialDialog(Dialog dialog) {
        // The instanceof check also returns false when getLatestDialog() gives null, so callers
        // can pass its result directly. A dialog matches only if it is showing and its message
        // view holds the free-trial string.
        return dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()
                && dialog.getContext().getString(R.string.dialog_message_free_trial).equals(
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static void enableRotaryRecording() {
        // commit() writes synchronously, so the flag is stored before start() launches the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean(AppRunner.app().getString(R.string.key_settings_rotary_recording), true).commit();
    }

    @Test
    public void firstStartWalksSixPagesForwardAndBackThenStoresCompletion() {
        start();
        assertEquals(View.VISIBLE, page(0).getVisibility());
        assertFalse(controlsEnabled());

        // Clicks next on pages 0 to 4 and ends on page 5. An alpha of 1 confirms the incoming page
        // finished fading in, not just became visible.
        for (int i = 0; i < 5; i++) {
            click(page(i), R.id.tutorial_next);
            assertEquals("page " + i, View.GONE, page(i).getVisibility());
            assertEquals("page " + (i + 1), View.VISIBLE, page(i + 1).getVisibility());
            assertEquals(1f, page(i + 1).getAlpha(), 0.01f);
        }
        // On the later pages the second button goes one page back.
        click(page(5), R.id.tutorial_skip);
        assertEquals(View.GONE, page(5).getVisibility());
        assertEquals(View.VISIBLE, page(4).getVisibility());
        click(page(4), R.id.tutorial_next);
        assertFalse(controlsEnabled());
        // Going back a page and forward again, without passing the last page, stores no completion
        // and leaves the controls locked.
        assertFalse(PreferenceStore.isUserTutorialCompleted(activity));

        click(page(5), R.id.tutorial_next);
        assertEquals(View.GONE, page(5).getVisibility());
        assertTrue(controlsEnabled());
        assertTrue(PreferenceStore.isUserTutorialCompleted(activity));
        // A free user is offered the free trial at the end.
        assertTrue(isFreeTrialDialog(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void skipOnFirstPageEndsTheTutorialAndStoresCompletion() {
        start();
        click(page(0), R.id.tutorial_skip);
        assertEquals(View.GONE, page(0).getVisibility());
        // The other pages may be GONE or INVISIBLE, so this only requires that none of them is
        // visible.
        for (int i = 1; i < PAGES.length; i++) {
            assertTrue("page " + i, page(i).getVisibility() != View.VISIBLE);
        }
        assertTrue(controlsEnabled());
        assertTrue(PreferenceStore.isUserTutorialCompleted(activity));
        assertTrue(isFreeTrialDialog(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void premiumUserWithRotaryRecordingGoesFromTheLastPageToTheRotaryTutorial() {
        MainScreenSupport.purchasePremium();
        enableRotaryRecording();
        start();
        assertEquals(View.VISIBLE, page(0).getVisibility());
        assertTrue(CarCameraApplication.isPurchased);

        // Five clicks move from page 0 to page 5, and the sixth click, on page 5, ends the
        // tutorial.
        for (int i = 0; i < 6; i++) {
            click(page(i), R.id.tutorial_next);
        }
        assertTrue(PreferenceStore.isUserTutorialCompleted(activity));
        assertFalse(isFreeTrialDialog(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.tutorial_rotary_recording_layout).getVisibility());
        assertFalse(controlsEnabled());
    }

    @Test
    public void rotaryTutorialShowsOnceTutorialIsDoneAndRotaryRecordingIsOn() {
        // Marks the main tutorial done in advance, so the rotary tutorial is the first thing shown
        // after start.
        PreferenceStore.setUserTutorialCompleted(AppRunner.app(), true);
        enableRotaryRecording();
        start();
        View rotary = overlay.findViewById(R.id.tutorial_rotary_recording_layout);
        assertEquals(View.VISIBLE, rotary.getVisibility());
        assertEquals(View.GONE, page(0).getVisibility());
        assertFalse(controlsEnabled());

        click(rotary, R.id.tutorial_next);
        assertEquals(View.GONE, rotary.getVisibility());
        assertTrue(controlsEnabled());
        assertTrue(PreferenceStore.isRotaryRecordingTutorialCompleted(activity));
    }
}
