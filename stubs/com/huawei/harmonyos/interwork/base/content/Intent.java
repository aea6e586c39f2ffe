/*
 * Stand-in for HarmonyOS interwork's intent: the ability it is meant for.
 */
package com.huawei.harmonyos.interwork.base.content;

import com.huawei.harmonyos.interwork.base.bundle.ElementName;

public class Intent {
    private ElementName mElement;

    public void setElement(ElementName element) {
        mElement = element;
    }

    public ElementName getElement() {
        return mElement;
    }
}
