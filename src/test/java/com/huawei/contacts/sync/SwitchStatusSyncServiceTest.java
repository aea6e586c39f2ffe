/*
 * Exercises the switch-status binder of SwitchStatusSyncService over the store that
 * DdsTestHost.start prepares. A set is written on a handler thread, so every set is followed by
 * awaitHandlerThread before any read. A stored switch shows up in the binder, in Settings.System
 * and in the paired copy of the store.
 */
package com.huawei.contacts.sync;

import static com.huawei.contacts.synctodevice.DdsTestHost.STORE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.contacts.ISwitchStatusSync;
import com.huawei.contacts.synctodevice.DdsTestHost;
import com.huawei.distributed.data.service.DistributedDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchStatusSyncServiceTest {
    private Application mApp;

    private ISwitchStatusSync mSwitch;

    @Before
    public void setUp() {
        mApp = DdsTestHost.start();
        mSwitch = ISwitchStatusSync.Stub.asInterface(
                Robolectric.buildService(SwitchStatusSyncService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void aSwitchSetByAnotherAppIsStoredAndReadBack() throws Exception {
        // A key that was never set reads as -1.
        assertEquals(-1, mSwitch.getSwitchStatus("contactsSwitch"));

        mSwitch.setSwitchStatus("contactsSwitch", 1);
        DdsTestHost.awaitHandlerThread();
        assertEquals(1, mSwitch.getSwitchStatus("contactsSwitch"));
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), "contactsSwitch"));
        // The store holds the string "1", while the binder and Settings return the int 1.
        assertEquals("1", DistributedDataService.getInstance().pairedCopy(STORE).get("contactsSwitch"));
    }

    @Test
    public void aSwitchSetAfterTheStoreWasDestroyedIsStoredAgain() throws Exception {
        mSwitch.setSwitchStatus("contactsSwitch", 1);
        DdsTestHost.awaitHandlerThread();
        // Not in key-value sync mode, the platform's start broadcast destroys the store.
        mApp.sendBroadcast(new Intent("com.huawei.hwddmp.action.APP_START").setPackage(mApp.getPackageName()));
        // Idling the main looper delivers the APP_START broadcast before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, mSwitch.getSwitchStatus("contactsSwitch"));

        // A new set after the store is gone must reach a readable store again, so 0 is read back
        // instead of -1.
        mSwitch.setSwitchStatus("contactsSwitch", 0);
        DdsTestHost.awaitHandlerThread();
        assertEquals(0, mSwitch.getSwitchStatus("contactsSwitch"));
    }
}
