/*
 * Reads and writes app settings held in two SharedPreferences stores. Settings-screen values live
 * in the default preferences under keys taken from string resources, and list choices are stored
 * there as index strings that the getters map to numbers. Tutorial flags, the saved application
 * version and Gson-serialized CameraSettings live in the private file "shared_preferences_key".
 * Getters fall back to false, 0 or null when their key is absent, and every write uses apply(),
 * which updates memory at once and saves to disk in the background.
 */
package com.mivonex.carcamerapro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.settings2.CameraSettings;

public class PreferenceStore {
	
	/**
	 * Maps the stored index to a size: "0" gives 0, "1" 1024, "2" 2048, "3" 4096, "4" 8192 and "5"
	 * 16384. An unknown index, a missing key or a null context gives 0, and a stored value that is
	 * not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getFixedSpaceSize(Context context) {

		String fixedSpaceSize = null;

		if (context != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			if (sharedPreferences != null && sharedPreferences.contains(context.getString(R.string.key_settings_fixed_space))) {
				fixedSpaceSize = sharedPreferences.getString(context.getString(R.string.key_settings_fixed_space), null);
			}
		}

		if (fixedSpaceSize != null) {
			switch (Integer.parseInt(fixedSpaceSize)) {
				case 0:
					return 0;
				case 1:
					return 1024;
				case 2:
					return 2048;
				case 3:
					return 1024 * 4;
				case 4:
					return 1024 * 8;
				case 5:
					return 1024 * 16;
				default:
					return 0;
			}
		}

		return 0;
	}

	/**
	 * Uses the same index scheme: "0" gives 60, rising to 3600 for "7", while "8", unknown indexes
	 * and a missing key give 0; for example, "4" returns 1200. Unlike getFixedSpaceSize, this
	 * needs a non-null context.
	 */
	public static int getVideoFileDuration(Context context) {

		String videoFileDuration = null;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null && sharedPreferences.contains(context.getString(R.string.key_settings_video_file_duration))) {
			videoFileDuration = sharedPreferences.getString(context.getString(R.string.key_settings_video_file_duration), null);
		}

		if (videoFileDuration != null) {
			switch (Integer.parseInt(videoFileDuration)) {
				case 0:
					return 60;
				case 1:
					return 180;
				case 2:
					return 300;
				case 3:
					return 600;
				case 4:
					return 1200;
				case 5:
					return 1800;
				case 6:
					return 2700;
				case 7:
					return 3600;
				case 8:
					return 0;
				default:
					return 0;
			}
		}

		return 0;
	}

	public static boolean isAdditionalGpsDataUsed(Context context) {

		boolean additionalGpsDataUsed = false;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The contains check makes a missing key yield false, and the same pattern guards the
		// other default-preference getters.
		if (sharedPreferences != null && sharedPreferences.contains(context.getString(R.string.key_settings_use_additional_gps_data))) {
			additionalGpsDataUsed = sharedPreferences.getBoolean(context.getString(R.string.key_settings_use_additional_gps_data), false);
		}

		return additionalGpsDataUsed;
	}

	public static boolean isRotaryRecordingEnabled(Context context) {

		boolean rotaryRecordingEnabled = false;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null && sharedPreferences.contains(context.getString(R.string.key_settings_rotary_recording))) {
			rotaryRecordingEnabled = sharedPreferences.getBoolean(context.getString(R.string.key_settings_rotary_recording), false);
		}

		return rotaryRecordingEnabled;
	}

	/**
	 * Each tutorial flag reads false until its matching setter stores true.
	 */
	public static boolean isUserTutorialCompleted(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean("user_tutorial_completed_key", false);
	}

	public static boolean isRotaryRecordingTutorialCompleted(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean("rotary_recording_tutorial_completed_key", false);
	}

	public static boolean isRecordHistoryTutorialCompleted(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean("record_history_tutorial_completed_key", false);
	}

	public static void setUserTutorialCompleted(Context context, boolean completed) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		Editor editor = sharedPreferences.edit();

		editor.putBoolean("user_tutorial_completed_key", completed);

		editor.apply();
	}

	public static void setRotaryRecordingTutorialCompleted(Context context, boolean completed) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		Editor editor = sharedPreferences.edit();

		editor.putBoolean("rotary_recording_tutorial_completed_key", completed);

		editor.apply();
	}

	public static void setRecordHistoryTutorialCompleted(Context context, boolean completed) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		Editor editor = sharedPreferences.edit();

		editor.putBoolean("record_history_tutorial_completed_key", completed);

		editor.apply();
	}

	/**
	 * getApplicationVersion reads this back and returns 0 when nothing was ever stored.
	 */
	public static void setApplicationVersion(Context context, int applicationVersion) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		Editor editor = sharedPreferences.edit();

		editor.putInt("application_version", applicationVersion);

		editor.apply();
	}

	public static int getApplicationVersion(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		return sharedPreferences.getInt("application_version", 0);
	}

	/**
	 * Returns the raw index string, or null when unset. AppUtils.formatSpeed takes an int id, so
	 * callers must parse this value and handle null.
	 */
	public static String getSpeedUnits(Context context) {

		String speedUnitsId = null;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null && sharedPreferences.contains(context.getString(R.string.key_settings_speed_units))) {
			speedUnitsId = sharedPreferences.getString(context.getString(R.string.key_settings_speed_units), null);
		}

		return speedUnitsId;
	}

	/**
	 * Returns null when nothing was saved. Otherwise Gson rebuilds a CameraSettings from the JSON
	 * written by setCameraSettings, so renaming or retyping fields of that class changes how older
	 * saved JSON is read.
	 */
	public static CameraSettings getCameraSettings(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		String serializedCameraSettings = sharedPreferences.getString("camera_settings_key", null);

		if (serializedCameraSettings == null) {
			return null;
		}

		return new Gson().fromJson(serializedCameraSettings, CameraSettings.class);
	}

	/**
	 * A null location is ignored, so this cannot clear a stored URI. The literal key must match
	 * the one getUriStorageLocation reads.
	 */
	public static void setUriStorageLocation(Context context, String storageLocation) {

		if (storageLocation != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_uri_storage_location", storageLocation).apply();
		}
	}

	public static void setCameraSettings(Context context, CameraSettings cameraSettings) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences_key", Context.MODE_PRIVATE);

		Editor editor = sharedPreferences.edit();

		editor.putString("camera_settings_key", new Gson().toJson(cameraSettings));

		editor.apply();
	}
	
	/**
	 * Package-private. Returns null when the key is missing or holds an empty string, and
	 * otherwise returns the parsed Uri.
	 */
	static Uri getUriStorageLocation(Context context) {

		boolean storageLocationAlreadySet = false;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null && sharedPreferences.contains("key_uri_storage_location")) {
			storageLocationAlreadySet = true;
		}

		if (storageLocationAlreadySet) {
			String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("key_uri_storage_location", "");

			if (!TextUtils.isEmpty(uri)) {
				return Uri.parse(uri);
			}
		}

		return null;
	}
	
	/**
	 * Stored under a key from string resources, unlike the URI location. A null or empty value is
	 * ignored and the previous value stays in place.
	 */
	public static void setStorageCurrentLocation(Context context, String storageLocation) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (preferences != null && storageLocation != null && !storageLocation.isEmpty()) {

			String key = context.getString(R.string.key_settings_storage_current_location);

			preferences.edit().putString(key, storageLocation).apply();
		}		
	}
}
