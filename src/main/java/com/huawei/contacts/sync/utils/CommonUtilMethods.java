package com.huawei.contacts.sync.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserManager;

public final class CommonUtilMethods {

    private CommonUtilMethods() {
    }

    /**
     * True when every permission is granted to this app. Null or empty asks for nothing.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True after a reboot while the user has not unlocked the device yet, when credential
     * protected storage, and with it the contacts provider, is not available.
     */
    public static boolean isRebootLocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager != null && !userManager.isUserUnlocked();
    }
}
