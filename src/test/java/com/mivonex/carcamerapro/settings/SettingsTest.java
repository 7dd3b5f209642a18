/*
 * Drives the settings screen under Robolectric and checks what its rows show and what they leave
 * behind. The screen is opened either from the main screen's settings button or straight from an
 * intent. The checks cover the billing flags, the values PreferenceStore reads, the stored storage
 * location, the intents started and the dialogs shown. Rows are looked up by their key string
 * resources in the fragment that open finds, and every click or pick is followed by AppRunner.idle
 * so posted work has run before asserting. Billing test purchases and the static purchase flags
 * are shared by all tests, so resetBilling clears them on both sides of each test.
 */
package com.mivonex.carcamerapro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.AppRunner;
import com.mivonex.carcamerapro.CarCameraActivity;
import com.mivonex.carcamerapro.CarCameraApplication;
import com.mivonex.carcamerapro.MainScreenSupport;
import com.mivonex.carcamerapro.util.PreferenceStore;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the settings screen as the app opens it, its rows and what the app then reads from them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by open; every helper that reads rows needs open to have run first.
     */
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    @After
    public void resetBilling() {
        BillingClient.setTestPurchases(null);
        BillingClient.clearTestLastBillingFlow();
        CarCameraApplication.isPurchased = false;
        CarCameraApplication.isSubscribed = false;
    }

    /** Clicks the settings button of the running app's overlay and opens the screen it starts. */
    private void openFromOverlay() {
        // Robolectric records the intent the button starts instead of launching the activity, so
        // the intent is read back and the screen is built from it by open.
        ActivityController<CarCameraActivity> main = AppRunner.start();
        MainScreenSupport.click(MainScreenSupport.view(main.get().getPreviewService(), R.id.setting_button));
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        open(started);
    }

    private void open(Intent intent) {
        // setup drives the activity through create, start and resume; idling afterwards runs
        // whatever the screen posted while loading, before any row is read.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppRunner.idle();
        // The cast fails if anything other than a SettingsFragment fills the content view.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void open() {
        open(new Intent(AppRunner.app(), SettingsActivity.class));
    }

    private Preference row(int key) {
        // Gives null for a key the fragment has no row for, which makes callers fail with a
        // NullPointerException.
        return fragment.findPreference(activity.getString(key));
    }

    private void click(int key) {
        row(key).performClick();
        AppRunner.idle();
    }

    /** Opens a list row's dialog and picks the entry at the index, as a user taps it. */
    private void choose(int key, int index) {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The item view comes from the list's own adapter so the click carries a real view, and
        // the index serves as both position and id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        AppRunner.idle();
    }

    private void assertPremiumRows(boolean enabled) {
        // These three rows are the ones the tests treat as premium-only; their enabled state must
        // match the purchase state.
        assertEquals(enabled, row(R.string.key_settings_rotary_recording).isEnabled());
        assertEquals(enabled, row(R.string.key_settings_use_additional_gps_data).isEnabled());
        assertEquals(enabled, row(R.string.key_settings_speed_units).isEnabled());
    }

    @Test
    public void freeUserFromOverlaySeesPremiumRowsLockedAndTheTrialRefused() {
        openFromOverlay();
        assertEquals("Free", row(R.string.key_settings_premium_status).getSummary().toString());
        assertTrue(row(R.string.key_settings_premium_free_trial).isVisible());
        assertPremiumRows(false);
        assertEquals("1.4.5", row(R.string.key_settings_preference_current_app_version).getSummary().toString());

        // No test purchases are set, so clicking the trial row records a billing flow for the
        // trial SKU but no purchase comes back, and the screen keeps showing Free.
        click(R.string.key_settings_premium_free_trial);
        assertEquals("sub_per_1_month_trial_1", BillingClient.getTestLastBillingFlow().getSku());
        assertFalse(CarCameraApplication.isPurchased);
        assertEquals("Free", row(R.string.key_settings_premium_status).getSummary().toString());
        assertPremiumRows(false);
    }

    @Test
    public void premiumUserChoicesAreWhatPreferenceStoreReads() {
        // The purchase is given before the screen opens, so the screen reads premium from the
        // start and the premium rows are enabled.
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("sub_per_1_month_1", System.currentTimeMillis(), true)));
        openFromOverlay();
        assertEquals("Premium", row(R.string.key_settings_premium_status).getSummary().toString());
        assertPremiumRows(true);

        // Index 3 of the duration list is read back as 600, index 1 of the speed units as "1"
        // (shown as mph), and index 2 of the fixed space list as 2048.
        choose(R.string.key_settings_video_file_duration, 3);
        choose(R.string.key_settings_speed_units, 1);
        choose(R.string.key_settings_fixed_space, 2);
        assertEquals(600, PreferenceStore.getVideoFileDuration(activity));
        assertEquals("1", PreferenceStore.getSpeedUnits(activity));
        assertEquals(2048, PreferenceStore.getFixedSpaceSize(activity));
        assertEquals("mph", ((ListPreference) row(R.string.key_settings_speed_units)).getEntry().toString());
    }

    @Test
    public void freeTrialRowWithAGivenTrialPurchaseShowsPremiumAndHidesTheTrial() {
        open();
        assertPremiumRows(false);
        // The trial purchase is given only after the screen is open, so the rows stay locked until
        // the trial row's click brings the purchase in. That click sets both static flags and
        // hides the trial row.
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("sub_per_1_month_trial_1", System.currentTimeMillis(), true)));
        click(R.string.key_settings_premium_free_trial);
        assertTrue(CarCameraApplication.isPurchased);
        assertTrue(CarCameraApplication.isSubscribed);
        assertEquals("Premium", row(R.string.key_settings_premium_status).getSummary().toString());
        assertPremiumRows(true);
        assertFalse(row(R.string.key_settings_premium_free_trial).isVisible());
    }

    @Test
    public void repeatTutorialClearsTheThreeTutorialFlags() {
        PreferenceStore.setUserTutorialCompleted(AppRunner.app(), true);
        PreferenceStore.setRecordHistoryTutorialCompleted(AppRunner.app(), true);
        PreferenceStore.setRotaryRecordingTutorialCompleted(AppRunner.app(), true);
        open();
        // The flags are set first so that each false below proves the row cleared it, rather than
        // it never having been set.
        click(R.string.key_settings_repeat_tutorial);
        assertFalse(PreferenceStore.isUserTutorialCompleted(activity));
        assertFalse(PreferenceStore.isRecordHistoryTutorialCompleted(activity));
        assertFalse(PreferenceStore.isRotaryRecordingTutorialCompleted(activity));
        assertTrue(activity.isFinishing());
    }

    /**
     * A document tree on the primary volume; the storage row shows it as the external storage
     * directory plus /DCIM/CarCamera.
     */
    private static final Uri TREE = Uri.parse(
            "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCarCamera");

    /** Clicks the storage row and answers the document-tree picker it starts with the tree. */
    private void pickStorageFolder() {
        click(R.string.key_settings_storage_current_location);
        // The row starts the picker for a result; the pending request is read back so the reply
        // can be delivered to that same request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The persistable flag is what lets the screen keep the grant; the refusing shadow below
        // makes that step fail instead.
        Intent result = new Intent().setData(TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // receiveResult hands the reply to the activity as if the picker had returned RESULT_OK.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        AppRunner.idle();
    }

    @Test
    public void storageFolderPickerStoresTheTreeAndShowsItsPath() {
        open();
        assertEquals("Default", row(R.string.key_settings_storage_current_location).getSummary().toString());
        pickStorageFolder();
        String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/CarCamera";
        assertEquals(path, row(R.string.key_settings_storage_current_location).getSummary().toString());
        // The stored tree also changes where RecordingFiles puts recordings, not only the row's
        // summary.
        assertEquals(path, RecordingFiles.getRecordingDirectory(activity).getPath());
        // Index 0 works because the tree is the only grant taken in this test.
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /** A content resolver whose system refuses to keep the folder grant, as for a picker result without one. */
    @Implements(ContentResolver.class)
    public static class ShadowRefusingContentResolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected void takePersistableUriPermission(Uri uri, int modeFlags) {
            // Every call to keep a folder grant throws SecurityException, whatever the Uri and
            // mode.
            throw new SecurityException("No persistable permission grants found for " + uri);
        }
    }

    @Test
    @Config(shadows = ShadowRefusingContentResolver.class)
    public void storageFolderWithoutGrantShowsTheManualEnableDialog() {
        open();
        pickStorageFolder();
        // A refused grant leaves the location at Default and Uri storage off, and shows a dialog
        // whose positive button finishes the screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Default", row(R.string.key_settings_storage_current_location).getSummary().toString());
        assertFalse(RecordingFiles.isUsingUriStorage(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fallbackFileChooserWithSeveralItemsPickedKeepsTheLocation() {
        open();
        // With activity checks on, an intent with no matching ResolveInfo cannot start. Only the
        // GET_CONTENT chooser is given one here, and the assertion below shows the row's picker
        // then uses it.
        shadowOf(AppRunner.app()).checkActivities(true);
        // The action, category and type must match what the screen builds, or the registered
        // resolve info does not apply.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        shadowOf(AppRunner.app().getPackageManager()).addResolveInfoForIntent(chooser, browser());
        click(R.string.key_settings_storage_current_location);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Intent result = new Intent();
        // Two clip items mean several files were picked; the screen keeps its location, so the
        // summary stays Default and Uri storage stays off.
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://files/1")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/2")));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        AppRunner.idle();
        assertEquals("Default", row(R.string.key_settings_storage_current_location).getSummary().toString());
        assertFalse(RecordingFiles.isUsingUriStorage(activity));
    }

    @Test
    public void aRotatedSettingsScreenHoldsOneSettingsList() {
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, new Intent(AppRunner.app(), SettingsActivity.class)).setup();
        // recreate rebuilds the activity as a rotation does, with the fragment manager restoring
        // its fragments. Counting SettingsFragments catches a second copy added on top of the
        // restored one.
        controller.recreate();
        AppRunner.idle();
        int lists = 0;
        for (Object shown : controller.get().getSupportFragmentManager().getFragments()) {
            if (shown instanceof SettingsFragment) lists++;
        }
        assertEquals(1, lists);
    }

    @Test
    public void rateContactAndPrivacyRowsSendTheirIntents() {
        open();
        // Only the web store page is made resolvable, so the rate row's market Uri cannot start
        // and the web Uri is what opens; the privacy link has no resolver, so a toast shows
        // instead.
        shadowOf(AppRunner.app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.mivonex.carcamerafree"));
        shadowOf(AppRunner.app().getPackageManager()).addResolveInfoForIntent(web, browser());

        click(R.string.key_settings_rate_google_play);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        click(R.string.key_settings_privacy_policy);
        assertEquals(activity.getString(R.string.privacy_policy_show_error), ShadowToast.getTextOfLatestToast());

        // With checks off every intent starts, so the rate row now opens the market Uri and the
        // privacy row later opens its link.
        shadowOf(AppRunner.app()).checkActivities(false);
        click(R.string.key_settings_rate_google_play);
        assertEquals(Uri.parse("market://details?id=com.mivonex.carcamerafree"),
                shadowOf(activity).getNextStartedActivity().getData());

        click(R.string.key_settings_contact_us);
        // The mail goes through a chooser, and the SENDTO intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with the app version and with Build.MANUFACTURER and Build.MODEL as
        // the test runtime reports them. Passing body as the message shows it when the check
        // fails.
        assertTrue(body, body.startsWith("App version: 1.4.5\nDevice: " + Build.MANUFACTURER + ", " + Build.MODEL));

        click(R.string.key_settings_privacy_policy);
        assertEquals(Uri.parse(activity.getString(R.string.link_privacy_policy)),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * The package and class names are never launched; a ResolveInfo holding an ActivityInfo is
     * enough for the package manager to resolve the intent.
     */
    private static android.content.pm.ResolveInfo browser() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        return info;
    }

    @Test
    public void contributorsRowListsTheNamesAndShowsItsDialog() {
        open();
        click(R.string.key_settings_contributors);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is built into an activity here, since Robolectric only records it.
        ContributorsActivity contributors =
                Robolectric.buildActivity(ContributorsActivity.class, started).setup().get();
        AppRunner.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(contributors.getString(R.string.dialog_message_contributors),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        RecyclerView list = contributors.findViewById(R.id.contributors_recycler_view);
        // Robolectric does not lay out views on its own, so the list is measured and laid out to
        // create its child rows; measure(0, 0) passes unspecified specs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String[] names = contributors.getResources().getStringArray(R.array.contributors);
        assertEquals(names.length, list.getAdapter().getItemCount());
        // Each name needs a laid-out child. 1080 by 1920 pixels must hold every row, or getChildAt
        // returns null for the rows beyond.
        for (int i = 0; i < names.length; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contributor_tv);
            assertEquals(names[i], name.getText().toString());
        }
    }
}
