/*
 * Stand-in for HarmonyOS interwork's intent:
 * smallest compiling version, written for the cloud sync run (SqlHelper reaches DdsSyncManager through
 * ContactLocalBuilderEx and KvManagerSingleton); the device-sync issue owns it.
 */
package com.huawei.harmonyos.interwork.base.content;

import com.huawei.harmonyos.interwork.base.bundle.ElementName;

public class Intent {
    private ElementName mElement;

    public void setElement(ElementName element) {
        mElement = element;
    }
}
