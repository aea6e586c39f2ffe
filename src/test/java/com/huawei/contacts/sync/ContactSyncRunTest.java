/*
 * Runs whole sync passes between the contacts provider in this process and CloudStore, which holds
 * the cloud's records, versions and files. Each test sets up local contacts and cloud records,
 * calls startSync to broadcast scene 2, and then calls runScheduledJob to run the single pending
 * job the way the host would. The checks then read both sides: local names and columns through the
 * resolver, and cloud records, versions and files through CloudStore. The helpers build
 * phone-account contacts and groups locally, and cloud cards with ContactVcardBuilder, so both
 * sides hold the same kinds of fields.
 */
package com.huawei.contacts.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.huawei.android.hicloud.sync.logic.CloudStore;
import com.huawei.contacts.sync.rawcontact.ContactVcardBuilder;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.synctodevice.DdsTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncRunTest {
    /**
     * Photo bytes written for a local contact and expected back unchanged among the cloud's files.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 7, 7, 7, (byte) 0xFF, (byte) 0xD9};

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() {
        // Sends the sync code's resolver calls to this process's contacts provider.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Test
    public void runUploadsLocalChangesAndDownloadsCloudChanges() throws Exception {
        // Two local contacts, Alice with a photo and in group Friends, plus two contacts that
        // exist only in the cloud, give the first run data to move in both directions.
        long alice = addContact("Alice", "111");
        writePhoto(alice, PHOTO);
        long bob = addContact("Bob", "222");
        addGroup("Friends", alice);
        String carol = CloudStore.addRecord(mApp, "contact", card("Carol", "333"));
        String dave = CloudStore.addRecord(mApp, "contact", card("Dave", "444"));

        startSync();
        runScheduledJob();
        // After one run both sides hold all four contacts, and the cloud holds a group record that
        // names Friends.
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Dave"), localNames());
        assertEquals(4, CloudStore.getRecords(mApp, "contact").size());
        assertTrue(CloudStore.getRecords(mApp, "group").values().iterator().next().contains("Friends"));
        // Versions are taken now so that the next run can be checked for which records it rewrote.
        Map<String, Integer> versions = versions("contact");

        // the cloud's larger times-contacted count is taken
        CloudStore.editRecord(mApp, "contact", carol,
                card("Caroline", "333").replace("UID:", "X-HW-TIMES-CONTACTED:4\r\nUID:"));
        // Before this, Carol's cloud card was edited with an added times-contacted line placed
        // ahead of UID; now Dave is deleted in the cloud and Bob is renamed locally.
        CloudStore.deleteRecord(mApp, "contact", dave);
        rename(bob, "Robert");
        runScheduledJob();
        assertEquals(Arrays.asList("Alice", "Caroline", "Robert"), localNames());
        // The local raw contact's SYNC2 holds the cloud guid, which is how Carol's row is found.
        try (Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts.TIMES_CONTACTED},
                RawContacts.SYNC2 + "=?", new String[] {carol}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(4, cursor.getInt(0));
        }
        Map<String, Integer> after = versions("contact");
        String robert = guidOf("Robert");
        // Robert's cloud version rises by exactly 1, so the rename was uploaded once.
        assertEquals(versions.get(robert) + 1, (int) after.get(robert));
        // Robert and Carol are removed because their versions changed, and retainAll drops Dave
        // from the old map since he is gone from the cloud; every other record must keep its
        // version.
        after.remove(robert);
        after.remove(carol);
        versions.keySet().retainAll(after.keySet());
        assertEquals(versions, after);
    }

    @Test
    public void olderCloudEditKeepsEachCustomLabelsNumbers() throws Exception {
        // Frank starts with a mobile number and a custom-labelled Office number, and is synced
        // once so that the cloud holds his card.
        long frank = addContact("Frank", "111");
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, frank);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "777");
        values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
        values.put(Phone.LABEL, "Office");
        values.put("data7", "1"); // a device custom record of this number
        values.put("data8", "1");
        mResolver.insert(Data.CONTENT_URI, values);
        startSync();
        runScheduledJob();

        // a device with an older vCard version keeps the Office number and adds a Studio one
        RawContactBean bean = new RawContactBean();
        // The cloud card lists Office 777 again, plus a new Studio 888.
        bean.setStructuredNameByType(StructuredName.GIVEN_NAME, "Frank");
        bean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, "111");
        bean.setCustomEntry(Phone.CONTENT_ITEM_TYPE, "Office", "777");
        bean.setCustomEntry(Phone.CONTENT_ITEM_TYPE, "Studio", "888");
        CloudStore.editRecord(mApp, "contact", guidOf("Frank"),
                ContactVcardBuilder.buildVcard(bean).replace("X-HW-VERSION:90006300", "X-HW-VERSION:90006200"));
        // The second run brings the edited card, with its lowered version field, back into the
        // local contact.
        startSync();
        runScheduledJob();
        List<String> custom = new ArrayList<>();
        // Rows of custom phone type are read sorted by label, so the expected list has a fixed
        // order, and Office 777 must appear only once.
        try (Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] {Phone.LABEL, Phone.NUMBER},
                Data.RAW_CONTACT_ID + "=? AND " + Phone.TYPE + "=?",
                new String[] {String.valueOf(frank), String.valueOf(Phone.TYPE_CUSTOM)}, Phone.LABEL)) {
            while (cursor.moveToNext()) {
                custom.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        assertEquals(Arrays.asList("Office 777", "Studio 888"), custom);
    }

    @Test
    public void photoFilesGoUpAndComeDown() throws Exception {
        // Alice's local photo should go up as a file, and Erin's cloud file erin.jpg, which her
        // card names, should come down.
        writePhoto(addContact("Alice", "111"), PHOTO);
        byte[] cloudPhoto = {(byte) 0xFF, (byte) 0xD8, 9, 9, (byte) 0xFF, (byte) 0xD9};
        String erin = CloudStore.addRecord(mApp, "contact", card("Erin", "555", "erin.jpg"));
        CloudStore.putFile(mApp, "contact", erin, "erin.jpg", cloudPhoto);

        startSync();
        runScheduledJob();
        // The cloud holds exactly one file for Alice, with the bytes that were written locally.
        Map<String, byte[]> files = CloudStore.getFiles(mApp, "contact", guidOf("Alice"));
        assertEquals(1, files.size());
        assertArrayEquals(PHOTO, files.values().iterator().next());
        // readPhoto follows Erin's photo row to her display photo file.
        assertArrayEquals(cloudPhoto, readPhoto("Erin"));

        // a download zip cut short is reported failed, not unzipped as complete
        byte[] photo = new byte[2048];
        // Seed 1 gives the same bytes on every run, and random bytes barely compress, so half of
        // the zip ends inside the entry's data.
        new Random(1).nextBytes(photo);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("erin.jpg"));
            out.write(photo);
        }
        Uri download = Uri.parse("content://com.huawei.contacts.sync.cloudSync/set_download_file");
        // Only the first half of the zip is written to set_download_file.
        try (OutputStream out = mResolver.openAssetFileDescriptor(download, "rw").createOutputStream()) {
            out.write(zip.toByteArray(), 0, zip.size() / 2);
        }
        // The update that follows the write returns -1 for the incomplete zip.
        assertEquals(-1, mResolver.update(download, new ContentValues(), null, null));
    }

    @Test
    public void cloudErrorPicksTheRetryOfTheWorker() throws Exception {
        addContact("Alice", "111");
        // The next sync against CloudStore is set to fail, so the run ends in error.
        CloudStore.failNextSync(mApp, 120);

        startSync();
        runScheduledJob();
        // The failure leaves one retry job with scene 10002 and the first 150000 ms latency, and
        // no contact reached the cloud.
        JobInfo retry = onlyPendingJob();
        assertEquals(10002, retry.getExtras().getInt("FLAG_SYNC_SCENE"));
        assertEquals(150000, retry.getMinLatencyMillis());
        assertTrue(CloudStore.getRecords(mApp, "contact").isEmpty());
    }

    @Test
    public void foreServiceStartedWithoutASceneStops() {
        // An intent with no FLAG_SYNC_SCENE extra makes the service stop itself by the time
        // startCommand returns.
        ContactSyncForeService service = Robolectric.buildService(ContactSyncForeService.class,
                new Intent(mApp, ContactSyncForeService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void startSync() {
        // Idling the main looper delivers the broadcast, so the job is pending when this method
        // returns.
        mApp.sendBroadcast(new Intent("com.huawei.android.hicloud.intent.STARTSYNC").putExtra("syncScene", 2));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the job the app scheduled as the host would: the job service, or the service it hands on to. */
    private void runScheduledJob() throws Exception {
        // Exactly one job must be pending; a second one would mean a trigger or a retry was left
        // over.
        JobInfo job = onlyPendingJob();
        // Cancelling the job before running it leaves pending only what this run schedules, which
        // later onlyPendingJob calls depend on.
        mApp.getSystemService(JobScheduler.class).cancel(job.getId());
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        ContactSyncJobService service = Robolectric.buildService(ContactSyncJobService.class).create().get();
        // A true result means the job service does the work itself, so the wait is for its finish;
        // false means it started ContactSyncForeService with an intent, which is built and run
        // here.
        if (service.onStartJob(params)) {
            DdsTestHost.await(() -> shadowOf(service).getIsJobFinished());
        } else {
            Intent intent = shadowOf(mApp).getNextStartedService();
            ContactSyncForeService foreService = Robolectric.buildService(ContactSyncForeService.class, intent)
                    .create().startCommand(0, 1).get();
            DdsTestHost.await(() -> shadowOf(foreService).isStoppedBySelf());
        }
    }

    private JobInfo onlyPendingJob() {
        List<JobInfo> jobs = mApp.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    /**
     * The raw contact goes into the phone account with a name and a mobile number, and its id is
     * read from the returned URI.
     */
    private long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "Phone");
        values.put(RawContacts.ACCOUNT_TYPE, "com.android.huawei.phone");
        long id = Long.parseLong(mResolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
        addData(id, StructuredName.CONTENT_ITEM_TYPE, name);
        addData(id, Phone.CONTENT_ITEM_TYPE, number);
        return id;
    }

    private void addData(long rawContactId, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        // Every row gets DATA1; name rows also get GIVEN_NAME and phone rows a mobile type, while
        // a group membership row keeps only the group id in DATA1.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            values.put(StructuredName.GIVEN_NAME, data1);
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        }
        mResolver.insert(Data.CONTENT_URI, values);
    }

    private void writePhoto(long rawContactId, byte[] photo) throws Exception {
        // The photo is written through an asset file descriptor to the raw contact's display photo
        // directory.
        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        try (OutputStream out = mResolver.openAssetFileDescriptor(uri, "rw").createOutputStream()) {
            out.write(photo);
        }
    }

    private void addGroup(String title, long member) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title);
        values.put(Groups.ACCOUNT_NAME, "Phone");
        values.put(Groups.ACCOUNT_TYPE, "com.android.huawei.phone");
        // The member is linked by a group membership data row whose DATA1 is the new group's id.
        long group = Long.parseLong(mResolver.insert(Groups.CONTENT_URI, values).getLastPathSegment());
        addData(member, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group));
    }

    private void rename(long rawContactId, String name) {
        ContentValues values = new ContentValues();
        values.put(Data.DATA1, name);
        values.put(StructuredName.GIVEN_NAME, name);
        // Both DATA1 and GIVEN_NAME change, because addData set both and localNames reads
        // GIVEN_NAME.
        mResolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE});
    }

    private static String card(String name, String number) {
        return card(name, number, null);
    }

    /**
     * The two-argument form passes null for photoFileName.
     */
    private static String card(String name, String number, String photoFileName) {
        RawContactBean bean = new RawContactBean();
        bean.setPhotoFileName(photoFileName);
        bean.setStructuredNameByType(StructuredName.GIVEN_NAME, name);
        bean.setKindByType(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, number);
        return ContactVcardBuilder.buildVcard(bean);
    }

    private List<String> localNames() {
        List<String> names = new ArrayList<>();
        // Only name rows of raw contacts not marked deleted are counted, so a contact flagged
        // deleted drops out; sorting makes the list independent of row order.
        try (Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] {StructuredName.GIVEN_NAME},
                Data.MIMETYPE + "=? AND " + RawContacts.DELETED + "=0",
                new String[] {StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        Collections.sort(names);
        return names;
    }

    private byte[] readPhoto(String name) throws Exception {
        String fileId = null;
        // The subquery finds the raw contact that has a data row with this given name, and the
        // outer query takes that contact's photo row and its PHOTO_FILE_ID.
        try (Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] {Photo.PHOTO_FILE_ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + " IN (SELECT " + Data.RAW_CONTACT_ID
                        + " FROM data WHERE " + StructuredName.GIVEN_NAME + "=?)",
                new String[] {Photo.CONTENT_ITEM_TYPE, name}, null)) {
            if (cursor.moveToFirst()) {
                fileId = cursor.getString(0);
            }
        }
        // The file id is appended to ContactsContract.DisplayPhoto.CONTENT_URI to open the stored
        // photo.
        Uri uri = Uri.withAppendedPath(ContactsContract.DisplayPhoto.CONTENT_URI, String.valueOf(fileId));
        try (InputStream in = mResolver.openAssetFileDescriptor(uri, "r").createInputStream()) {
            return in.readAllBytes();
        }
    }

    private String guidOf(String name) {
        // Matches on a substring of the whole card text and returns the first record found, or
        // throws if none matches.
        for (Map.Entry<String, String> record : CloudStore.getRecords(mApp, "contact").entrySet()) {
            if (record.getValue().contains(name)) {
                return record.getKey();
            }
        }
        throw new AssertionError("not in the cloud: " + name);
    }

    private Map<String, Integer> versions(String dataType) {
        Map<String, Integer> versions = new HashMap<>();
        // Maps each cloud guid of the given type to its current version in CloudStore.
        for (String guid : CloudStore.getRecords(mApp, dataType).keySet()) {
            versions.put(guid, CloudStore.getVersion(mApp, dataType, guid));
        }
        return versions;
    }
}
