/*
 * Reads extras from an Intent and turns unparcelling failures into a logged error and a fallback
 * value, so bad extras don't escape as exceptions.
 */
package com.huawei.contacts.sync.utils;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Parcelable;

import java.util.ArrayList;

public class IntentHelper {
    /**
     * Returns defaultValue for a null intent or when reading the extras throws. Otherwise it
     * returns the intent's own result, which is also defaultValue when the key is absent.
     */
    public static int getIntExtra(Intent intent, String name, int defaultValue) {
        int result = defaultValue;
        if (intent != null) {
            try {
                result = intent.getIntExtra(name, defaultValue);
            } catch (BadParcelableException e) {
                HwLog.e("IntentHelper", "[getIntExtra] Parcelable fail");
            } catch (RuntimeException e) {
                HwLog.e("IntentHelper", "[getIntExtra] is fail");
            }
        }
        return result;
    }

    /**
     * A null intent or a thrown exception gives a new empty list. A missing key still returns the
     * intent's own result, which is null.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name) {
        if (intent != null) {
            try {
                return intent.getParcelableArrayListExtra(name);
            } catch (BadParcelableException e) {
                HwLog.e("IntentHelper", "getParcelableArrayListExtra catch a bad parcelable");
            } catch (IndexOutOfBoundsException e) {
                HwLog.e("IntentHelper", "getParcelableArrayListExtra catch a index out of bounds");
            } catch (RuntimeException e) {
                HwLog.e("IntentHelper", "getParcelableArrayListExtra catch a RuntimeException ");
            }
        }
        return new ArrayList<>();
    }
}
