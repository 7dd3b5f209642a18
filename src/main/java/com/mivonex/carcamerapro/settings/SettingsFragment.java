/*
 * Builds the settings screen from a preference XML resource and turns row clicks into actions:
 * choosing a storage folder, resetting tutorials, opening store pages, email or the privacy
 * policy, listing contributors, and starting billing flows. On creation the premium rows are set
 * from static flags in CarCameraApplication. After a free-trial click, billing callbacks update
 * those flags and the rows again. A folder chosen in the document tree picker or the file chooser
 * comes back through onActivityResult, which takes a lasting permission, stores the URI and its
 * resolved path, and marks record history on the preview service. The fragment listens to the
 * default shared preferences from onCreatePreferences until onDestroy, which keeps the storage
 * row's summary current.
 */
package com.mivonex.carcamerapro.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.CarCameraApplication;
import com.mivonex.carcamerapro.billing.BillingActivity;
import com.mivonex.carcamerapro.billing.BillingManager;
import com.mivonex.carcamerapro.billing.PremiumCheckListener;
import com.mivonex.carcamerapro.billing.PurchasesUpdatedListener;
import com.mivonex.carcamerapro.billing.SetupFinishedListener;
import com.mivonex.carcamerapro.billing.TrialCheckListener;
import com.mivonex.carcamerapro.util.DialogFactory;
import com.mivonex.carcamerapro.util.DocumentPathResolver;
import com.mivonex.carcamerapro.util.ErrorLogger;
import com.mivonex.carcamerapro.util.PreferenceStore;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Static, so it is shared by every instance. It is reassigned in each onCreatePreferences and
     * read in onSharedPreferenceChanged as the fallback summary.
     */
    private static String defaultStorageLocation;

    /**
     * Key of the storage-location row; it stays null until onCreatePreferences runs.
     */
    private String storageLocationKey;

   /**
    * Starts a content chooser for openable items of any MIME type, and adds the multiple-selection
    * extra only on API 18 and up. If no app handles the intent, it logs and shows a toast instead
    * of throwing, so callers need no catch of their own. The result comes back to this fragment's
    * onActivityResult with the given request code.
    */
   private static void startFileChooser(Fragment fragment, boolean multiple, int fileChooserRequestCode) {
        Intent chooseDirectoryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseDirectoryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            chooseDirectoryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        }
        chooseDirectoryIntent.setType("*/*");
        try
        {
            fragment.startActivityForResult(chooseDirectoryIntent, fileChooserRequestCode);

        }catch (ActivityNotFoundException ignored)
        {
            ErrorLogger.logDebugState(null, "Couldn't open directory using Pre Kitkat Way. Couldn't find file manager.");
            Toast.makeText(fragment.getActivity(), R.string.toast_no_file_manager_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets recordHistoryChecked on the main activity's preview service, and does nothing when the
     * main activity or its service is absent. It runs after a folder is stored and when the fixed
     * space row is clicked.
     */
    private void applyFixedSpace()
    {
        if(CarCameraApplication.mainActivity != null && CarCameraApplication.mainActivity.getPreviewService() != null)
        {
            CarCameraApplication.mainActivity.getPreviewService().recordHistoryChecked = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ErrorLogger.log("Settings Fragment onPause()");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ErrorLogger.log("Settings Fragment onResume()");
    }

    @Override
    public void onDestroy()
    {
        // Undoes the registration made in onCreatePreferences.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    /**
     * Compares the clicked row's key with string resources in turn, and the first match acts.
     * Branches that return true end the click here. The contributors, fixed space, free trial,
     * subscriptions and other-app branches, and rows without a key, go on to the superclass call
     * at the end.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {

        if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_storage_current_location)))
        {
            // Below API 21 nothing is launched, but the click is still reported as handled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Intent choseDirectoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // request code of the document tree picker
                    startActivityForResult(choseDirectoryIntent, 42);
                } catch (ActivityNotFoundException ignored) {
                    // When no app handles the tree picker, the file chooser is tried instead, with
                    // multiple selection allowed.
                    ErrorLogger.logDebugState(null, "Couldn't open directory using ACTION_OPEN_DOCUMENT_TREE. Trying to open Pre Kitkat Way.");
                    // request code of the file chooser fallback
                    startFileChooser(this, true, 50);
                }
            }
            return true;
        }
        else if(getActivity() != null && preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_repeat_tutorial)))
        {
            // All three tutorial flags are cleared before the host activity finishes.
            PreferenceStore.setUserTutorialCompleted(getActivity(), false);
            PreferenceStore.setRecordHistoryTutorialCompleted(getActivity(), false);
            PreferenceStore.setRotaryRecordingTutorialCompleted(getActivity(), false);
            getActivity().finish();
            return true;
        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_rate_google_play)))
        {
            final String appPackageName = getActivity().getPackageName();
            try {
                // The market scheme needs a store app; without one, the same package page is
                // opened through its https address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            return true;

        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_contact_us)))
        {
            // A mailto SENDTO intent limits handlers to email apps. The body is one line with the
            // app version, then one line with device data, for example "<device label> maker,
            // model, Android 13", then three line breaks.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));

            String phoneModel = Build.MODEL;
            String phoneManufacturer = Build.MANUFACTURER;
            String androidVersion = Build.VERSION.RELEASE;

            StringBuilder emailBody = new StringBuilder();
            emailBody.append(getString(R.string.settings_contact_us_email_app_ver));
            emailBody.append(" ");
            emailBody.append("1.4.5");
            emailBody.append("\n");
            emailBody.append(getString(R.string.settings_contact_us_email_device));
            emailBody.append(" ");
            emailBody.append(phoneManufacturer);
            emailBody.append(", ");
            emailBody.append(phoneModel);
            emailBody.append(", Android ");
            emailBody.append(androidVersion);
            emailBody.append("\n\n\n");

            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_contact_us_email_title));
            intent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
            // A chooser is shown every time instead of going to a default app.
            startActivity(Intent.createChooser(intent, getString(R.string.settings_contact_us_chooser_dialog)));
            return true;
        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_privacy_policy)))
        {
            final Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
            // The link comes from a string resource; if no app can view it, a toast is shown
            // instead.
            privacyPolicyIntent.setData(Uri.parse(getString(R.string.link_privacy_policy)));
            try {
                startActivity(privacyPolicyIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.privacy_policy_show_error, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_contributors)))
        {
            startActivity(new Intent(getActivity(), ContributorsActivity.class));

        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_fixed_space)))
        {
            applyFixedSpace();
        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_premium_free_trial)))
        {
            ErrorLogger.log("On FREE TRIAL section click.");
            // A new BillingManager is built on every click. Its setup callback starts the trial,
            // and its purchases-updated callback runs two checks in order: premium first, then
            // trial from inside the premium callback.
            final BillingManager billingManager = new BillingManager(getActivity());
            billingManager.setSetupListener(new SetupFinishedListener() {
                @Override
                public void onSetupFinished() {
                    billingManager.launchTrial();
                }
            });
            billingManager.setPurchasesUpdatedListener(new PurchasesUpdatedListener() {
                @Override
                public void onUpdate() {

                    ErrorLogger.log("onPurchasesUpdated()");

                    billingManager.checkPremium(new PremiumCheckListener() {
                        @Override
                        public void onPremiumChecked(boolean userHasPremium) {
                            // The static flag is updated whether or not the screen is visible, so
                            // the next onCreatePreferences reads the new value.
                            CarCameraApplication.isPurchased = userHasPremium;
                            ErrorLogger.log("HAS PREMIUM FEATURES RESULT: " + userHasPremium);

                            // Rows are only changed under isResumed(). Otherwise only the static flags
                            // change.
                            if(isResumed()) {
                                ErrorLogger.log("HAS PREMIUM FEATURES | FRAGMENT IS RESUMED");
                                String premiumStatusKey = getString(R.string.key_settings_premium_status);
                                findPreference(premiumStatusKey).setSummary(CarCameraApplication.isPurchased ? R.string.settings_sub_status_premium : R.string.settings_sub_status_free);

                                // Rows are only enabled here; a false result leaves them as they
                                // are.
                                if(CarCameraApplication.isPurchased)
                                {
                                    ErrorLogger.log("HAS PREMIUM FEATURES | ENABLING PREMIUM FEATURES");
                                    findPreference(getString(R.string.key_settings_rotary_recording)).setEnabled(true);
                                    findPreference(getString(R.string.key_settings_use_additional_gps_data)).setEnabled(true);
                                    findPreference(getString(R.string.key_settings_speed_units)).setEnabled(true);
                                }
                                else
                                {
                                    ErrorLogger.log("HAS PREMIUM FEATURES | NOT ENABLING PREMIUM FEATURES");
                                }
                            }

                            // Runs after the premium result has been stored, whatever that result
                            // was.
                            billingManager.checkTrial(new TrialCheckListener() {
                                @Override
                                public void onTrialChecked(boolean userHadTrial) {
                                    CarCameraApplication.isSubscribed = userHadTrial;
                                    ErrorLogger.log("HAD FREE TRIAL RESULT: " + userHadTrial);

                                    if(isResumed()) {
                                        ErrorLogger.log("HAD FREE TRIAL | FRAGMENT IS RESUMED");
                                        if(CarCameraApplication.isSubscribed)
                                        {
                                            ErrorLogger.log("HAD FREE TRIAL | HIDING FREE TRIAL ROW");
                                            String premiumFreeTrialKey = getString(R.string.key_settings_premium_free_trial);
                                            // The row is hidden but stays in the hierarchy, unlike
                                            // the category that onCreatePreferences removes.
                                            findPreference(premiumFreeTrialKey).setVisible(false);
                                        }
                                        else
                                        {
                                            ErrorLogger.log("HAD FREE TRIAL | NOT HIDING FREE TRIAL ROW");
                                        }
                                    }
                                }
                            });
                        }
                    });

                }
            });

        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_premium_subscriptions)))
        {
            Intent billingActivityIntent = new Intent(getActivity(), BillingActivity.class);
            // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
            billingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(billingActivityIntent);
        }
        else if(preference.hasKey() && preference.getKey().equals(getString(R.string.key_settings_car_camera_free)))
        {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.mivonex.carcamerafree")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.mivonex.carcamerafree")));
            }
        }

        // Reached by every branch that does not return early.
        return super.onPreferenceTreeClick(preference);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the storage-location key is acted on, and other changes are ignored. If the stored
        // value is gone, the summary falls back to the default text.
        if(key.equals(storageLocationKey))
        {
            findPreference(key).setSummary(sharedPreferences.getString(storageLocationKey, defaultStorageLocation));
        }

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        // Both values are read before the summary lookups below and before the listener is
        // registered, because onSharedPreferenceChanged compares against storageLocationKey.
        storageLocationKey = getString(R.string.key_settings_storage_current_location);
        defaultStorageLocation = getString(R.string.settings_storage_current_default_value);

        SharedPreferences sharedPreferences = null;
        if(getActivity() != null)
        {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Without a stored value, the row keeps the summary from the XML.
            if(sharedPreferences.contains(storageLocationKey))
            {
                findPreference(storageLocationKey).setSummary(sharedPreferences.getString(storageLocationKey, defaultStorageLocation));
            }
        }
        String currentAppVersionKey = getString(R.string.key_settings_preference_current_app_version);
        // The version row always shows the fixed string written here.
        findPreference(currentAppVersionKey).setSummary("1.4.5");

        // When billing is ready, the premium category is removed from the screen. Otherwise the premium
        // rows are set from the cached flags in CarCameraApplication.
        if(CarCameraApplication.isBillingReady) {
            Preference premiumCategory = findPreference(getString(R.string.key_settings_premium_category));
            getPreferenceScreen().removePreference(premiumCategory);
        }
        else {
            String premiumStatusKey = getString(R.string.key_settings_premium_status);
            // The status text follows isPurchased. For example, when isPurchased is false the free
            // text is shown and the three premium rows below are disabled.
            findPreference(premiumStatusKey).setSummary(CarCameraApplication.isPurchased ? R.string.settings_sub_status_premium : R.string.settings_sub_status_free);

            if (CarCameraApplication.isSubscribed) {
                String premiumFreeTrialKey = getString(R.string.key_settings_premium_free_trial);
                findPreference(premiumFreeTrialKey).setVisible(false);
            }

            if (!CarCameraApplication.isPurchased) {
                findPreference(getString(R.string.key_settings_rotary_recording)).setEnabled(false);
                findPreference(getString(R.string.key_settings_use_additional_gps_data)).setEnabled(false);
                findPreference(getString(R.string.key_settings_speed_units)).setEnabled(false);
            }

            // In this branch the other app's row is always hidden.
            findPreference(getString(R.string.key_settings_car_camera_free)).setVisible(false);
        }

        // Registration happens only if preferences were obtained, which requires getActivity() to be
        // non-null.
        if(sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // The picker result is used whatever the request code. Cancelled results, and results
        // without one picked URI, leave the stored location unchanged.
        if(resultCode == Activity.RESULT_OK && resultData.getData() != null)
        {
            // The URI is taken from getData only; a result that lacks it was already skipped by
            // the check above.
            Uri uri = resultData.getData();
            String uriString = resultData.getDataString();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // Persisting both the read and write grants keeps access to the folder across
                    // restarts. A URI that cannot be persisted throws SecurityException.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // app has permission to read and write on that folder
                }
                catch (SecurityException ex)
                {
                    ErrorLogger.logError("Error requesting persistable URI location permission. Showing enable manually permission.", ex);
                    // The first callback finishes the host activity and the second does nothing.
                    // In both cases the return below means no location is stored.
                    DialogFactory.showManualOverlayPermissionDialog(getActivity(), R.string.dialog_message_storage_permission_manual_enable, R.string.dialog_button_cancel, new DialogFactory.Callback() {
                        @Override
                        public void invoke() {
                            getActivity().finish();
                        }
                    }, new DialogFactory.Callback() {
                        @Override
                        public void invoke() {

                        }
                    });
                    return;
                }
            }

            // The raw URI string is stored first, then the path resolved from that URI, and only
            // after both is applyFixedSpace called.
            PreferenceStore.setUriStorageLocation(getActivity(), uriString);
            PreferenceStore.setStorageCurrentLocation(getActivity(), DocumentPathResolver.getPathFromTreeUri(uri, getActivity()));
            applyFixedSpace();
        }
    }

}
