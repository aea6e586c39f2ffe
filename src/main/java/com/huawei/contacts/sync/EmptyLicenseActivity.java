/*
 * Declares an Activity subclass that adds no behaviour of its own.
 */
package com.huawei.contacts.sync;

import android.app.Activity;

public class EmptyLicenseActivity extends Activity {
}
