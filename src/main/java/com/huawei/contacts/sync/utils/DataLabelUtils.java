/*
 * Tags a file with a security-level label, S2 for medium or S1 for low, through a policy manager
 * obtained once at class load. On EMUI SDK levels below 25 both methods return without labelling.
 * Any exception from setLabel is logged and swallowed, so callers never see a failure.
 */
package com.huawei.contacts.sync.utils;

import android.content.Context;

import com.huawei.android.os.BuildEx;
import com.huawei.fileprotect.HwSfpPolicyManager;

public class DataLabelUtils {
    private static final String TAG = "DataLabelUtils";

    private static HwSfpPolicyManager sPolicyManager = HwSfpPolicyManager.getDefault();


    public static void setMediumLevelDataLabel(Context context, String filePath) {
        if (BuildEx.VERSION.EMUI_SDK_INT < 25) {
            return;
        }
        try {
            sPolicyManager.setLabel(context, filePath,
                    "SecurityLevel",
                    "S2", 0);
        } catch (Exception e) {
            HwLog.e(TAG,"setS2Label exception");
        }
    }


    public static void setLowLevelDataLabel(Context context, String filePath) {
        if (BuildEx.VERSION.EMUI_SDK_INT < 25) {
            return;
        }
        try {
            sPolicyManager.setLabel(context, filePath,
                    "SecurityLevel",
                    "S1", 0);
        } catch (Exception e) {
            HwLog.e(TAG,"setS1Label exception");
        }

    }
}
