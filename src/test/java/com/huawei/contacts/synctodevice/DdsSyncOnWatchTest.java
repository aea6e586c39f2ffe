/*
 * Robolectric tests of the watch receiving the phone's data through the distributed key-value
 * store. The DistributedDataService singleton plays the paired phone writing to STORE. Entries are
 * keyed by kind (Contacts_, CallLog_, Profile_, HiCall_and_Config_Status_1, contactsSwitch), and
 * the watch turns them into local contacts, calls, profile, status and switch state. The
 * WorkKeepingJobScheduler shadow holds enqueued work until DdsTestHost.runEnqueuedWork runs it, so
 * each check comes after such a run.
 */
package com.huawei.contacts.synctodevice;

import static com.huawei.contacts.synctodevice.DdsTestHost.STORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.huawei.contacts.syncbywatchkit.ContactWatchServiceImpl;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.distributed.data.service.DistributedDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DdsTestHost.WorkKeepingJobScheduler.class)
public class DdsSyncOnWatchTest {
    /**
     * Writes made with pairedPut and pairedDelete reach the watch as changes from the phone.
     */
    private DistributedDataService mPhone;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = DdsTestHost.start();
        mPhone = DistributedDataService.getInstance();
    }

    @Test
    public void thePhonesEntriesBecomeLocalContactsAndFollowItsChanges() throws Exception {
        // Linked before; the platform's start broadcast opens the store again in a new process.
        WatchKitManager.getInstance(mApp).markSyncMode(1);
        mApp.sendBroadcast(new Intent("com.huawei.hwddmp.action.APP_START").setPackage(mApp.getPackageName()));
        // isInit turns true once the store is open; the handler thread is then drained so the
        // setup work queued on it is done before the phone writes.
        DdsTestHost.await(() -> KvManagerSingleton.getInstance().isInit());
        DdsTestHost.awaitHandlerThread();

        mPhone.pairedPut(STORE, "Contacts_1", card("Ann", "1380001"));
        mPhone.pairedPut(STORE, "Contacts_2", card("Bob", "1380002"));
        // Each change enqueues work that runs only here.
        DdsTestHost.runEnqueuedWork();
        // The store keys become sync1 values unchanged.
        assertEquals(Map.of("Contacts_1", "Ann", "Contacts_2", "Bob"), namesBySync1());

        // A put on an existing key updates that contact and a delete removes the other one,
        // leaving one row.
        mPhone.pairedPut(STORE, "Contacts_1", card("Amy", "1380001"));
        mPhone.pairedDelete(STORE, "Contacts_2");
        DdsTestHost.runEnqueuedWork();
        assertEquals(Map.of("Contacts_1", "Amy"), namesBySync1());

        // The call is inserted locally first; the later delete of CallLog_1380003_5000 (number
        // 1380003, date 5000) must remove it.
        DdsTestHost.insertCall("1380003", 5000L);
        mPhone.pairedPut(STORE, "CallLog_1380003_5000", "{\"NUMBER\":\"1380003\",\"DATE\":\"5000\"}");
        mPhone.pairedDelete(STORE, "CallLog_1380003_5000");
        DdsTestHost.runEnqueuedWork();
        try (Cursor calls = mApp.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, calls.getCount());
        }
    }

    @Test
    public void onLinkingThePulledEntriesGoEachToTheirPlace() throws Exception {
        // The entries are written before the watch starts, so they reach it only when it pulls
        // them while linking.
        mPhone.pairedPut(STORE, "Contacts_7", card("Ann", "1380001"));
        mPhone.pairedPut(STORE, "Profile_", "[{\"local\":\"" + card("Me", "1380009").replace("\r\n", "\\r\\n") + "\"}]");
        mPhone.pairedPut(STORE, "HiCall_and_Config_Status_1",
                "{\"contacts_config\":\"{\\\"sort\\\":0}\",\"hicall_status\":\"{\\\"state\\\":1}\"}");
        mPhone.pairedPut(STORE, "contactsSwitch", "1");
        // Unknown_1 has no known prefix; only the known kinds are checked below.
        mPhone.pairedPut(STORE, "Unknown_1", "x");
        // The paired handset's version and the platform's grant let the watch choose the key-value store.
        Settings.System.putInt(mApp.getContentResolver(), "hw_handset_emui_version", 27);
        shadowOf(mApp).grantPermissions("huawei.permission.GET_DISTRIBUTED_DEVICE_INFO");
        // Starting with pairing_type first_paired and running the job links the watch to the
        // store.
        ContactWatchServiceImpl service = Robolectric.buildService(ContactWatchServiceImpl.class,
                new Intent().putExtra("pairing_type", "first_paired")).create().startCommand(0, 1).get();
        assertTrue(service.onStartJob(new JobParameters(null, null, 10102, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null)));
        DdsTestHost.await(() -> shadowOf(service).getIsJobFinished());
        // The switch the watch took in is written back to the store on the shared handler thread.
        DdsTestHost.awaitHandlerThread();
        DdsTestHost.runEnqueuedWork();

        // Sync mode 1 shows that the key-value path was chosen.
        assertEquals(1, WatchKitManager.getInstance(mApp).getSyncMode());
        assertEquals(Map.of("Contacts_7", "Ann"), namesBySync1());
        try (Cursor profile = mApp.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), new String[] {"data2"},
                "mimetype=?", new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(profile.moveToFirst());
            assertEquals("Me", profile.getString(0));
        }
        Bundle status = mApp.getContentResolver().call(Uri.parse("content://com.huawei.contacts.sync.hicall"),
                "get_hicall_status", null, null);
        assertEquals("{\"state\":1}", status.getString("hicall_status"));
        assertEquals("{\"sort\":0}", status.getString("contacts_config"));
        // contactsSwitch 1 turned the sync status on.
        assertTrue(SwitchStatusUtils.getSyncStatus(mApp));

        // A status the phone sends without a contacts config still applies.
        mPhone.pairedPut(STORE, "HiCall_and_Config_Status_1", "{\"hicall_status\":\"{\\\"state\\\":3}\"}");
        DdsTestHost.runEnqueuedWork();
        status = mApp.getContentResolver().call(Uri.parse("content://com.huawei.contacts.sync.hicall"),
                "get_hicall_status", null, null);
        assertEquals("{\"state\":3}", status.getString("hicall_status"));
        assertEquals("", status.getString("contacts_config"));
    }

    private static String card(String givenName, String number) {
        // A vCard 2.1 with a quoted-printable parameter on N and no UID, so the store key is the
        // contact's only identity.
        return "BEGIN:VCARD\r\nVERSION:2.1\r\nN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:;" + givenName + ";;;\r\nTEL;CELL:" + number
                + "\r\nEND:VCARD\r\n";
    }

    private Map<String, String> namesBySync1() {
        // Later rows with the same sync1 overwrite earlier ones without failing.
        Map<String, String> names = new HashMap<>();
        try (Cursor cursor = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"sync1", "data2"}, "mimetype=? AND deleted=0",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (cursor.moveToNext()) {
                names.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return names;
    }
}
