/*
 * Finds which permissions requested by the app's own package are not yet granted, so a caller can
 * request only those, and reports when no rationale is needed. getUngrantedPermissions reads the
 * requested list through getPackageInfo and filters it with isPermissionGranted. Below Android 6.0
 * every permission counts as granted, so the result is then always empty.
 */
package com.mivonex.carcamerapro.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Runtime permission checks apply from API 23 (Android 6.0) upward.
     */
    public static boolean isRuntimePermissionsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static String[] getUngrantedPermissions(final Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // A failed lookup gives an empty array rather than null, so callers can loop over the
        // result directly.
        if (packageInfo == null) {
            return new String[0];
        }

        List<String> permissions = new ArrayList<>();
        for (String p : packageInfo.requestedPermissions) {
            if (!isPermissionGranted(p, context)) {
                permissions.add(p);
            }
        }
        if (permissions.isEmpty()) {
            return new String[0];
        } else {
            String[] permissionArray = new String[permissions.size()];
            permissions.toArray(permissionArray);
            return permissionArray;
        }
    }

    private static boolean isPermissionGranted(String permission, Context context) {
        return !isRuntimePermissionsRequired() ||
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when shouldShowRequestPermissionRationale is false, which covers a permission never
     * requested yet and one denied with "don't ask again".
     */
    public static boolean shouldNotShowRationale(String permission, Activity activity) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private static PackageInfo getPackageInfo(final Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed, and the null return becomes an empty array in
            // getUngrantedPermissions.
            e.printStackTrace();
        }
        return packageInfo;
    }

}
