/*
 * Checks and requests permission to draw over other apps. isOverlayPermissionGranted treats
 * versions before Lollipop as granted, calls Settings.canDrawOverlays where it exists and
 * otherwise falls back to a reflective app-ops query. requestOverlayPermission opens the system
 * settings screen for this package.
 */
package com.mivonex.carcamerapro.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

public class OverlayPermission
{
    public static boolean isOverlayPermissionGranted(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;

        try
        {
            return Settings.canDrawOverlays(context);
        }

        catch (NoSuchMethodError err)
        {
            // Fall back to the app-ops check where Settings.canDrawOverlays is missing
            return checkOverlayOpAppOps(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkOverlayOpAppOps(Context context)
    {
        boolean permitted = false;

        // Any failure in the reflective lookup or call leaves permitted false; this includes a
        // null result, whose unboxing throws inside the try.
        try {
            AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Outside a binder call, Binder.getCallingUid returns this process's own uid, so the
            // op is checked for this app.
            Method check = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            // 24 is the system alert window app op
            Integer result = (Integer) check.invoke(mgr, 24, Binder.getCallingUid(),
                    context.getApplicationContext().getPackageName());

            permitted = result == AppOpsManager.MODE_ALLOWED;
        }

        catch (Exception ignore)
        {

        }

        return permitted;
    }

    /**
     * Opens the per-package overlay settings screen; control comes back through the activity's
     * onActivityResult with requestCode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Activity context, int requestCode)
    {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivityForResult(intent, requestCode);
    }
}
