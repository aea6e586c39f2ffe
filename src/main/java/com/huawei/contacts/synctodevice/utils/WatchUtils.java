/*
 * Reads a platform SDK version integer from a static field of a class that may not exist, using
 * reflection. It returns 0 when the class or field is missing, inaccessible or not an Integer, and
 * logs each kind of failure separately.
 */
package com.huawei.contacts.synctodevice.utils;

import com.huawei.contacts.sync.utils.HwLog;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

public class WatchUtils {
    public static int getEmuiVersionCode() {
        int emuiVersionCode = 0;
        try {
            Class<?> versionClass = Class.forName("com.huawei.android.os.BuildEx$VERSION");
            Field emuiSdkInt = versionClass.getDeclaredField("EMUI_SDK_INT");
            AccessibleObject.setAccessible(new Field[]{emuiSdkInt}, true);
            // The field is static, so the object argument to get is ignored. The instanceof check
            // keeps a non-Integer value from being unboxed, leaving the result at 0.
            Object res = emuiSdkInt.get(versionClass);
            if (res instanceof Integer) {
                emuiVersionCode = (int) res;
            }
        } catch (ClassNotFoundException e) {
            HwLog.e("WatchUtils", "ClassNotFoundException: ");
        } catch (NoSuchFieldException noSuchFieldException) {
            HwLog.e("WatchUtils", "NoSuchFieldException: ");
        } catch (IllegalAccessException illegalAccessException) {
            HwLog.e("WatchUtils", "IllegalAccessException: ");
        } catch (ClassCastException castException) {
            HwLog.e("WatchUtils", "ClassCastException: getEMUIVersionCode fail");
        }
        return emuiVersionCode;
    }
}
