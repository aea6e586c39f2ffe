/*
 * Robolectric tests of the watch side of contact sync over the wearable link. A WearableService
 * singleton plays the phone: it answers the watch's permission query and sends vCard zips,
 * deleted-UID CSVs, config frames and switch frames. Each test starts ContactWatchServiceImpl and
 * runs its job by calling onStartJob directly. It then waits with DdsTestHost.await until the
 * contacts provider, the device-protected preferences, the job-finished flag or the phone's
 * per-file result reaches the expected state. The helpers at the end build vCards and read rows
 * back through the same provider the service writes to.
 */
package com.huawei.contacts.syncbywatchkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.contacts.synctodevice.DdsTestHost;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.watch.kit.hiwear.WearableService;
import com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ContactWatchServiceOnWatchTest {
    /**
     * Property prefix spliced into cards just before their UID line; the first test expects its
     * number to end up in the raw contact's times_contacted column.
     */
    private static final String TIMES = "X-HW-TIMES-CONTACTED:";

    /**
     * Rebuilt in each setUp after the singleton field is cleared, so no test sees files or results
     * that another test sent.
     */
    private WearableService mPhone;

    private Context mContext;

    /**
     * Used to check that starting the service schedules job 10102, which the tests then run
     * themselves through onStartJob.
     */
    private JobScheduler mJobScheduler;

    @Before
    public void setUp() throws Exception {
        // A new watch process, with the providers the device has.
        mContext = DdsTestHost.start();
        // The host's part: the device data dir the watch code names leads to the app's data dir.
        Path link = Paths.get("/data/data/com.huawei.contacts.sync");
        // The parent must exist before the link can be made.
        Files.createDirectories(link.getParent());
        // A link left by an earlier test is removed first, because createSymbolicLink throws
        // FileAlreadyExistsException when the path is already taken.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, mContext.getDataDir().toPath());
        // Received files such as contacts.zip land in the files dir, as the first test's check on
        // the zip shows.
        Files.createDirectories(mContext.getFilesDir().toPath());
        // Registers 1 << 20 = 1048576 blocks in total, free and available for the data dir's real
        // path, so free-space checks on it see room; the canonical path is used because the
        // symbolic link resolves to it.
        ShadowStatFs.registerStats(mContext.getDataDir().getCanonicalPath(), 1 << 20, 1 << 20, 1 << 20);
        // Each test's watch is paired with a new phone (the sandbox keeps static fields).
        ReflectionHelpers.setStaticField(WearableService.class, "sInstance", null);
        mPhone = WearableService.getInstance();
        mJobScheduler = mContext.getSystemService(JobScheduler.class);
    }

    @Test
    public void firstPairingReceivesThePhonesContactsAndLaterUpdates() {
        // With the permission granted, the phone's answer is stored as key_phone_has_permission,
        // which the assert below reads.
        mPhone.setGrantsPermission(true);
        // uid-c is a call-app contact with an account type and no account name
        mPhone.sendContacts("contacts.zip", card("uid-a", "Ann"), card("uid-b", "Bob").replace("UID:", TIMES + "2\r\nUID:"),
                card("uid-c", "Cid").replace("X-HW-ACCOUNT-NAME:Phone\r\nX-HW-ACCOUNT-TYPE:com.android.huawei.phone",
                        "X-HW-ACCOUNT-TYPE:com.huawei.hwvoipservice.account"));
        // Starting with pairing_type first_paired schedules the job and runs it; the zip queued
        // above is then received and applied.
        ContactWatchServiceImpl service = startAndRunJob("pairing_type", "first_paired");

        // the watch's result reaches the phone on the link's thread, apart from the job's end
        DdsTestHost.await(() -> shadowOf(service).getIsJobFinished()
                && Integer.valueOf(1).equals(mPhone.getResult("contacts.zip")));
        // namesByUid also fails when two rows share a UID, so this checks that each card made
        // exactly one contact, including the one with no account name.
        assertEquals(Map.of("uid-a", "Ann", "uid-b", "Bob", "uid-c", "Cid"), namesByUid());
        assertTrue(prefs().getBoolean("key_phone_has_permission", false));

        // the phone renames and stars uid-b, and its call count grew: its row is updated, not added again
        mPhone.sendContacts("contacts.zip", card("uid-b", "Bea")
                .replace("UID:", "X-HW-VERSION:90006300\r\n" + TIMES + "5\r\nX-CUSTOM-PARAM:1\r\nUID:"));
        File zip = new File(mContext.getFilesDir(), "contacts.zip");
        // The zip is gone once it has been handled, so waiting for both the new name and the
        // missing file means the update has finished before the counts are read.
        DdsTestHost.await(() -> "Bea".equals(namesByUid().get("uid-b")) && !zip.exists());
        // Still three rows: the renamed card replaced uid-b's row, which is matched by its UID in
        // sync1.
        assertEquals(3, namesByUid().size());
        // sync1 holds the vCard UID; starred is expected to be 1 and times_contacted to be 5, the
        // count from the resent card rather than the earlier 2.
        try (Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"starred", "times_contacted"}, "sync1=?", new String[] {"uid-b"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            assertEquals(5, cursor.getInt(1));
        }
    }

    @Test
    public void deleteCsvRemovesTheListedContacts() {
        mPhone.setGrantsPermission(true);
        mPhone.sendContacts("contacts.zip", card("uid-a", "Ann"), card("uid-b", "Bob"));
        startAndRunJob("pairing_type", "first_paired");
        // Both cards are stored before the delete is sent, so the delete does not race the first
        // import.
        DdsTestHost.await(() -> namesByUid().size() == 2);

        // The CSV lists UIDs; only uid-a's row goes, and uid-b's name is left as it was.
        mPhone.sendDeletedUids("deleted.csv", "uid-a");
        DdsTestHost.await(() -> namesByUid().size() == 1);
        assertEquals(Map.of("uid-b", "Bob"), namesByUid());
    }

    @Test
    public void resyncKeepsExactlyTheContactsThePhoneSendsAgain() {
        mPhone.setGrantsPermission(true);
        mPhone.sendContacts("contacts.zip", card("uid-b", "Bob"), card("uid-d", "Dan"), card("uid-e", "Eve"));
        ContactWatchServiceImpl first = startAndRunJob("pairing_type", "first_paired");
        // The first job must have finished before the resync starts, so its import cannot overlap
        // the second job.
        DdsTestHost.await(() -> shadowOf(first).getIsJobFinished() && namesByUid().size() == 3);

        // the resync deletes the watch's contacts and asks the phone again before it sends them
        ContactWatchServiceImpl service = startAndRunJob("force_sync_type", "resynchronize");
        // The permission flag being set again shows that the watch asked the phone a second time
        // after clearing its rows.
        DdsTestHost.await(() -> namesByUid().isEmpty() && prefs().getBoolean("key_phone_has_permission", false));
        mPhone.sendContacts("contacts.zip", card("uid-b", "Bee"), card("uid-g", "Gus"));
        // uid-d and uid-e were not sent again and stay deleted, while uid-b takes its new name,
        // Bee.
        DdsTestHost.await(() -> shadowOf(service).getIsJobFinished()
                && Map.of("uid-b", "Bee", "uid-g", "Gus").equals(namesByUid()));
    }

    @Test
    public void thePhonesConfigAndSwitchFramesApply() {
        mPhone.setGrantsPermission(true);
        // The profile travels as JSON with the vCard inside a local field, so its CRLF line ends
        // are written as JSON escape sequences.
        mPhone.sendConfig("{\"state\":1}", "[{\"local\":\"" + card("uid-m", "Me").replace("\r\n", "\\r\\n") + "\"}]",
                "{\"sort\":0}");
        ContactWatchServiceImpl service = startAndRunJob("pairing_type", "first_paired");
        // the profile is applied last, on the watch's work thread
        DdsTestHost.await(() -> "Me".equals(profileName()));
        // The status and config are checked twice: through the sync provider's get_hicall_status
        // call, and in row id 1 of the phone_status table.
        Bundle status = mContext.getContentResolver().call(Uri.parse("content://com.huawei.contacts.sync.hicall"),
                "get_hicall_status", null, null);
        assertEquals("{\"state\":1}", status.getString("hicall_status"));
        assertEquals("{\"sort\":0}", status.getString("contacts_config"));
        try (Cursor row = mContext.getContentResolver().query(Uri.parse("content://com.huawei.meetime.hicall/phone_status"),
                new String[] {"hicall_status", "contacts_config"}, "id=?", new String[] {"1"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("{\"state\":1}", row.getString(0));
            assertEquals("{\"sort\":0}", row.getString(1));
        }

        // the phone's switch on, then off: saved for the watch's sync managers, and off ends the job
        mPhone.sendSwitch(1, 1);
        DdsTestHost.await(() -> SwitchStatusUtils.getSyncStatus(mContext));
        // While the switch is on the job keeps running; only the off frame ends it.
        assertFalse(shadowOf(service).getIsJobFinished());
        mPhone.sendSwitch(1, 0);
        // Off is also written to the key-value store, as the string 0 under contactsSwitch.
        DdsTestHost.await(() -> shadowOf(service).getIsJobFinished()
                && "0".equals(KvManagerSingleton.getInstance().getData("contactsSwitch")));
        assertFalse(SwitchStatusUtils.getSyncStatus(mContext));
        // Lets the handler thread finish its queued work before the test returns.
        DdsTestHost.awaitHandlerThread();
    }

    @Test
    public void fileIdsStartAgainAtTheTwentiethFile() {
        mPhone.setGrantsPermission(true);
        // The job runs with nothing queued; the CSVs below are sent afterwards.
        startAndRunJob("pairing_type", "first_paired");
        // the watch numbers the files 21 to 39, then 20 again
        for (int i = 0; i < 20; i++) {
            String name = "deleted" + i + ".csv";
            mPhone.sendDeletedUids(name, "uid-x");
            DdsTestHost.await(() -> Integer.valueOf(1).equals(mPhone.getResult(name)));
        }
    }

    @Test
    public void contactsTheProviderFailsToTakeStayForTheNextStart() {
        // Every applyBatch now throws, yet the job must still finish and report result 1 for the
        // zip.
        Robolectric.setupContentProvider(FullContactsProvider.class, ContactsContract.AUTHORITY);
        mPhone.setGrantsPermission(true);
        mPhone.sendContacts("contacts.zip", card("uid-a", "Ann"));
        ContactWatchServiceImpl service = startAndRunJob("pairing_type", "first_paired");
        DdsTestHost.await(() -> shadowOf(service).getIsJobFinished()
                && Integer.valueOf(1).equals(mPhone.getResult("contacts.zip")));

        // the provider takes writes again: the next start applies the stashed vCards
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // A fresh service with an empty intent and start id 1; no job is run by hand here, so the
        // stashed cards are applied on the start itself.
        Robolectric.buildService(ContactWatchServiceImpl.class, new Intent()).create().startCommand(0, 1);
        DdsTestHost.await(() -> Map.of("uid-a", "Ann").equals(namesByUid()));
    }

    /** The host's contacts provider when the device's storage is full. */
    public static class FullContactsProvider extends ContactsProviderStandIn {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            // Throws on every batch, so nothing sent through applyBatch reaches the provider.
            throw new OperationApplicationException("no space left on device");
        }
    }

    @Test
    public void fileDataFramesWithoutAChunkHeaderAreDropped() throws Exception {
        // Creating the service registers the frame listener with WatchKitManager, and the test
        // reads that listener from the private mListener field.
        Robolectric.buildService(ContactWatchServiceImpl.class).create();
        IWearableServiceFrameDataListener listener =
                ReflectionHelpers.getField(WatchKitManager.getInstance(mContext), "mListener");
        // a file-data frame (40 6) with no payload, and one cut off before the chunk's offset
        assertEquals(0, listener.onReceiveFrameData(new byte[] {40, 6}).length);
        assertEquals(0, listener.onReceiveFrameData(new byte[] {40, 6, 21, 0}).length);
    }

    @Test
    public void noPowerKitRenewalOutlivesTheJobAfterASecondStart() {
        // Threads alive before the service starts, so only Timer threads that the service creates
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Two start commands, with ids 1 and 2, and the job is not run by hand.
        Robolectric.buildService(ContactWatchServiceImpl.class, new Intent()).create().startCommand(0, 1)
                .startCommand(0, 2);
        // Bluetooth going off ends the job, and with it the resource renewals
        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // java.util.Timer names its threads Timer-N; the wait ends only when none of the new ones
        // is left.
        DdsTestHost.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)));
    }

    @Test
    public void refusedPermissionSchedulesTheJobAgain() {
        mPhone.setGrantsPermission(false);
        // Created but not started, so no job is pending yet.
        ContactWatchServiceImpl service = Robolectric.buildService(ContactWatchServiceImpl.class).create().get();
        assertNull(mJobScheduler.getPendingJob(10102));

        // onStartJob returns true, so the job stays open after this call.
        assertTrue(service.onStartJob(jobParameters()));
        // the count is stored before the job is scheduled again, on the link's thread
        DdsTestHost.await(() -> prefs().getInt("key_send_command_count", 0) == 1
                && mJobScheduler.getPendingJob(10102) != null);
        // The refusal is stored as false; the default of true makes a missing key fail this check.
        assertFalse(prefs().getBoolean("key_phone_has_permission", true));
    }

    /**
     * Starting the service with the extra must schedule job 10102. Robolectric's JobScheduler does
     * not run jobs, so onStartJob is called directly with matching parameters.
     */
    private ContactWatchServiceImpl startAndRunJob(String extra, String value) {
        Intent intent = new Intent().putExtra(extra, value);
        ContactWatchServiceImpl service = Robolectric.buildService(ContactWatchServiceImpl.class, intent)
                .create().startCommand(0, 1).get();
        assertNotNull(mJobScheduler.getPendingJob(10102));
        assertTrue(service.onStartJob(jobParameters()));
        return service;
    }

    private static JobParameters jobParameters() {
        // Only job id 10102 and two empty bundles are given; every other argument is null, 0 or
        // false.
        return new JobParameters(null, null, 10102, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    private static String card(String uid, String givenName) {
        // Lines end in CRLF and UID appears only once, so a test can splice in extra properties by
        // replacing UID:, or swap the account lines by exact match.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;" + givenName + ";;;\r\nTEL;CELL:13800001111\r\n"
                + "X-HW-ACCOUNT-NAME:Phone\r\nX-HW-ACCOUNT-TYPE:com.android.huawei.phone\r\nUID:" + uid
                + "\r\nEND:VCARD\r\n";
    }

    private SharedPreferences prefs() {
        // The service's flags live in device-protected storage under contact_sync_preference;
        // normal storage would not show them.
        return mContext.createDeviceProtectedStorageContext()
                .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
    }

    private String profileName() {
        // Reads the given name (column data2 of the structured-name row) of the profile contact,
        // or returns null when there is none.
        try (Cursor profile = mContext.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), new String[] {"data2"},
                "mimetype=?", new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            return profile.moveToFirst() ? profile.getString(0) : null;
        }
    }

    private Map<String, String> namesByUid() {
        Map<String, String> names = new HashMap<>();
        // Maps sync1, the vCard UID, to the given name of each non-deleted structured-name row.
        try (Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"sync1", "data2"}, "mimetype=? AND deleted=0",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (cursor.moveToNext()) {
                // put returns the earlier value for a repeated UID, so a duplicate row fails the
                // test.
                assertNull(names.put(cursor.getString(0), cursor.getString(1)));
            }
        }
        return names;
    }
}
