/*
 * Stand-in for the platform's file-protection policy service: it records the label set on each path.
 */
package com.huawei.fileprotect;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HwSfpPolicyManager {
    private static final HwSfpPolicyManager DEFAULT = new HwSfpPolicyManager();

    private final Map<String, String> mLabels = new HashMap<>();

    public static HwSfpPolicyManager getDefault() {
        return DEFAULT;
    }

    public synchronized int setLabel(Context context, String path, String labelName, String labelValue, int flag) {
        mLabels.put(path + "/" + labelName, labelValue);
        return 0;
    }
}
