/*
 * Checks that under Robolectric the application is this app's own and that its contact_sync string
 * resolves to "Contacts sync".
 */
package com.huawei.contacts.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void notificationChannelNameComesFromTheAppsOwnResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Checked first, so a failure shows that the wrong application was loaded rather than a
        // wrong string.
        assertEquals("com.huawei.contacts.sync", context.getPackageName());
        assertEquals("Contacts sync", context.getString(R.string.contact_sync));
    }
}
