/*
 * Reads int and string values from a Bundle or PersistableBundle and returns the caller's default
 * instead of throwing. A null bundle yields def. So does a BadParcelableException from
 * unparcelling or any other RuntimeException, and the failure is logged with the method name.
 */
package com.huawei.contacts.sync.utils;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.PersistableBundle;

public class BundleHelper {
    private static final String TAG = "BundleHelper";

    public static int getInt(PersistableBundle bundle, String key, int def) {
        if (bundle != null) {
            try {
                return bundle.getInt(key, def);
            } catch (BadParcelableException e) {
                HwLog.e(TAG,"[getInt] BadParcelableException");
                return def;
            } catch (RuntimeException e) {
                HwLog.e(TAG,"[getInt] RuntimeException");
                return def;
            }
        }
        return def;
    }

    public static int getInt(Bundle bundle, String key, int def) {
        if (bundle != null) {
            try {
                return bundle.getInt(key, def);
            } catch (BadParcelableException e) {
                HwLog.e(TAG,"[getInt] BadParcelableException");
                return def;
            } catch (RuntimeException e) {
                HwLog.e(TAG,"[getInt] RuntimeException");
                return def;
            }
        }
        return def;
    }

    public static String getString(Bundle bundle, String key, String def) {
        if (bundle != null) {
            try {
                // Bundle.getString with a default also returns def when the key is absent or maps
                // to null.
                return bundle.getString(key, def);
            } catch (BadParcelableException e) {
                HwLog.e(TAG,"[getString] BadParcelableException");
                return def;
            } catch (RuntimeException e) {
                HwLog.e(TAG,"[getString] RuntimeException");
                return def;
            }
        }
        return def;
    }
}
