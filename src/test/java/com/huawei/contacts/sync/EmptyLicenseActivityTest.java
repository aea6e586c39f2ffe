/*
 * Checks that EmptyLicenseActivity is declared for the package, and that a full Robolectric setup
 * leaves it open rather than finishing.
 */
package com.huawei.contacts.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmptyLicenseActivityTest {
    @Test
    public void declaredActivityOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getActivityInfo finds the activity only if the manifest declares it, and otherwise
        // throws NameNotFoundException.
        assertNotNull(context.getPackageManager().getActivityInfo(
                new ComponentName(context, EmptyLicenseActivity.class), 0));

        EmptyLicenseActivity activity = Robolectric.buildActivity(EmptyLicenseActivity.class).setup().get();

        assertFalse(activity.isFinishing());
    }
}
