/*
 * Stand-in for HarmonyOS interwork's service-bus callback (named `c` there): handed to the platform as
 * a binder.
 */
package com.huawei.harmonyos.interwork;

import android.os.IInterface;

public interface c extends IInterface {
}
