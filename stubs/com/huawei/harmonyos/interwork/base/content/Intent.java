/*
 * Stand-in for HarmonyOS interwork's intent: the ability it is meant for.
 */
package com.huawei.harmonyos.interwork.base.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.harmonyos.interwork.base.bundle.ElementName;

public class Intent implements Parcelable {
    private ElementName mElement;

    public void setElement(ElementName element) {
        mElement = element;
    }

    public ElementName getElement() {
        return mElement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mElement == null ? 0 : 1);
        if (mElement != null) {
            out.writeString(mElement.getDeviceId());
            out.writeString(mElement.getAbilityName());
        }
    }
}
