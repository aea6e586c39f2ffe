/*
 * Drives the cloud sync's entry points inside one Robolectric process and checks what they leave
 * in the JobScheduler, in the started services and in the contacts provider. setUp registers the
 * contacts provider, grants contact permissions and clears two static running flags, because those
 * statics survive from one test to the next. A broadcast, a provider call or a binder call
 * schedules job 10000. Tests then run that job by hand through ContactSyncJobService and, when it
 * hands the work on, through ContactSyncForeService. The helpers insert phone-account raw contacts
 * and groups, and read single columns back to show whether rows were kept, cleared or deleted.
 */
package com.huawei.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.huawei.android.hicloud.sync.logic.CloudStore;
import com.huawei.contacts.IContactsSync;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.utils.ConsistencyServiceHelper;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.synctodevice.DdsTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud sync's entry points: the trigger broadcast, the provider, the status binder. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncEntryTest {
    /**
     * Authority of the app's own sync provider; call(), query() and delete() reach it by method
     * name or by an appended path.
     */
    private static final Uri PROVIDER = Uri.parse("content://com.huawei.contacts.sync.cloudSync");

    /**
     * Account type given to every contact and group set up as synced data, so that one
     * other-account row can be told apart from them.
     */
    private static final String PHONE = "com.android.huawei.phone";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final ContentResolver mResolver = mApp.getContentResolver();

    private final JobScheduler mScheduler = mApp.getSystemService(JobScheduler.class);

    @Before
    public void setUp() {
        // Registering the provider under the contacts authority sends the sync code's resolver
        // calls to this process's provider instead of failing.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Both flags are static; a true value left by an earlier test would make later triggers be
        // dropped or held back.
        ContactSyncJobScheduler.setSyncRunningStatus(false);
        ConsistencyServiceHelper.setSyncStatus(false);
    }

    @Test
    public void broadcastSchedulesTheJobAndAFirstSyncMergesThroughTheForegroundService() {
        // Scene 10004 yields job 10000 with FLAG_RETRY_TIME 0 and a 10000 ms maximum delay.
        broadcast(10004);
        JobInfo job = mScheduler.getPendingJob(10000);
        assertEquals(ContactSyncJobService.class.getName(), job.getService().getClassName());
        assertEquals(10004, job.getExtras().getInt("FLAG_SYNC_SCENE"));
        assertEquals(0, job.getExtras().getInt("FLAG_RETRY_TIME"));
        assertEquals(10000, job.getMaxExecutionDelayMillis());
        // Scene 10000 replaces the job under the same id 10000 with one that waits on three
        // trigger content URIs.
        broadcast(10000);
        assertEquals(3, mScheduler.getPendingJob(10000).getTriggerContentUris().length);

        // Scene 1 is the job run below, and params() hands its id and extras to onStartJob.
        broadcast(1);
        JobParameters first = params(mScheduler.getPendingJob(10000));
        // With the user's cloud switch off the job ends and starts nothing
        CloudStore.setSwitchState(mApp, 0);
        assertFalse(Robolectric.buildService(ContactSyncJobService.class).create().get().onStartJob(first));
        assertNull(shadowOf(mApp).getNextStartedService());
        CloudStore.setSwitchState(mApp, 1);
        // With the switch on, onStartJob still returns false, but it starts ContactSyncForeService
        // with scene 1 under FLAG_SYNC_SCENE.
        assertFalse(Robolectric.buildService(ContactSyncJobService.class).create().get().onStartJob(first));
        Intent merge = shadowOf(mApp).getNextStartedService();
        assertEquals(ContactSyncForeService.class.getName(), merge.getComponent().getClassName());
        assertEquals(1, merge.getIntExtra("FLAG_SYNC_SCENE", -1));
    }

    @Test
    public void providerCallSchedulesTheJob() {
        Bundle extras = new Bundle();
        extras.putString("syncType", "addressbook");
        extras.putInt("syncScene", 10003);
        // The sync_scene_change call answers with the scene it took and schedules job 10000 with
        // it, as the broadcast does.
        assertEquals(10003, mResolver.call(PROVIDER, "sync_scene_change", null, extras).getInt("syncScene"));
        assertEquals(10003, mScheduler.getPendingJob(10000).getExtras().getInt("FLAG_SYNC_SCENE"));
    }

    @Test
    public void binderTriggersASyncAndReportsItsResult() throws Exception {
        // The binder comes straight from onBind of a created service, so asInterface gives back
        // the local object and calls run on this thread.
        IContactsSync binder = IContactsSync.Stub.asInterface(
                Robolectric.buildService(CloudConsistencyService.class).create().get().onBind(new Intent()));
        // One dirty phone contact with no guid gives the run some local data.
        insertRawContact(null, 1, 0);
        binder.triggerSync(10001);
        JobInfo job = mScheduler.getPendingJob(10000);
        assertEquals(10001, job.getExtras().getInt("FLAG_SYNC_SCENE"));

        long before = System.currentTimeMillis();
        // Cancelling before the run leaves the scheduler holding only what the run itself
        // schedules.
        mScheduler.cancel(10000);
        ContactSyncJobService jobService = Robolectric.buildService(ContactSyncJobService.class).create().get();
        // onStartJob returns false and starts the foreground service; the intent it started is
        // passed into buildService so that the run receives the scene.
        assertFalse(jobService.onStartJob(params(job)));
        ContactSyncForeService service = Robolectric.buildService(ContactSyncForeService.class,
                shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1).get();
        // The run counts as over once the service stops itself, and only then are the running
        // flag, the result code and the success time read.
        DdsTestHost.await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(binder.isSyncRunning());
        assertEquals(0, binder.getContactSyncResultCode());
        // before was read ahead of the run, so a success time at or after it shows that this run
        // set the time.
        assertTrue(binder.getLastSuccessSyncTime() >= before);

        // A trigger while a sync runs is dropped
        int pending = mScheduler.getAllPendingJobs().size();
        // With the helper's flag set, the binder sees a sync in progress, so the pending-job count
        // taken above must not change.
        ConsistencyServiceHelper.setSyncStatus(true);
        binder.triggerSync(10004);
        assertEquals(pending, mScheduler.getAllPendingJobs().size());
    }

    @Test
    public void queryCountsLocalDataAndDeleteUnlinksOrDeletesSyncedData() {
        // g1 is synced and clean, g2 synced but dirty, the next contact dirty and never synced,
        // and g3 synced but marked deleted.
        long deletedOnOpt1 = insertRawContact("g1", 0, 0);
        long clearedOnOpt1 = insertRawContact("g2", 1, 0);
        insertRawContact(null, 1, 0);
        insertRawContact("g3", 0, 1);
        ContentValues other = new ContentValues();
        other.put(RawContacts.ACCOUNT_TYPE, "com.whatsapp");
        mResolver.insert(RawContacts.CONTENT_URI, other);
        ContentValues recycled = new ContentValues();
        recycled.put("raw_contact_id", "77");
        recycled.put("delete_account", PHONE);
        recycled.put(RawContacts.SYNC2, "g4");
        recycled.put(RawContacts.DIRTY, 0);
        // The recycle row holds the phone account as delete_account, guid g4 and dirty 0.
        mResolver.insert(RecycleSqlConstants.RecycleUri.CONTENT_URI, recycled);
        long friends = insertGroup("Friends");
        long card = insertGroup("PREDEFINED_HUAWEI_GROUP_CCARD");

        // query_local_data answers with one row whose NUM column holds the count.
        try (Cursor cursor = mResolver.query(Uri.withAppendedPath(PROVIDER, "query_local_data"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(4, cursor.getInt(cursor.getColumnIndex("NUM")));
        }

        // sync_opt=1 returns 1 here; the clean synced contact is removed, the dirty one stays with
        // SYNC1 cleared, the Friends group is removed, and the card group only loses SYNC2.
        assertEquals(1, mResolver.delete(Uri.parse(PROVIDER + "/delete_sync_data?sync_opt=1"), null, null));
        assertNull(column(RawContacts.CONTENT_URI, deletedOnOpt1, RawContacts._ID));
        assertEquals(String.valueOf(clearedOnOpt1), column(RawContacts.CONTENT_URI, clearedOnOpt1, RawContacts._ID));
        assertNull(column(RawContacts.CONTENT_URI, clearedOnOpt1, RawContacts.SYNC1));
        assertNull(column(Groups.CONTENT_URI, friends, Groups._ID));
        assertNull(column(Groups.CONTENT_URI, card, Groups.SYNC2));
        assertEquals("s1", column(Groups.CONTENT_URI, card, Groups.SYNC1));

        // A clean synced contact added after the first delete: with sync_opt=2 the call returns 0,
        // keeps the row and clears its SYNC2 instead of deleting it.
        long unlinkedOnOpt2 = insertRawContact("g5", 0, 0);
        assertEquals(0, mResolver.delete(Uri.parse(PROVIDER + "/delete_sync_data?sync_opt=2"), null, null));
        assertEquals(String.valueOf(unlinkedOnOpt2), column(RawContacts.CONTENT_URI, unlinkedOnOpt2, RawContacts._ID));
        assertNull(column(RawContacts.CONTENT_URI, unlinkedOnOpt2, RawContacts.SYNC2));
    }

    @Test
    public void schedulerRetriesThenWaitsForChangesAndRestartsAfterARun() {
        // A retry count of 0 puts the scheduler at the first step of its retry sequence.
        ContactSyncJobScheduler.setRetryCount(0);
        // Coming from job 10000, the retry goes under id 10001 with a 150000 ms minimum latency, a
        // 160000 ms maximum delay and FLAG_RETRY_TIME 1.
        ContactSyncJobScheduler.scheduleJobRetry(mApp, 10002, 10000);
        JobInfo first = mScheduler.getPendingJob(10001);
        assertEquals(150000, first.getMinLatencyMillis());
        assertEquals(160000, first.getMaxExecutionDelayMillis());
        assertEquals(1, first.getExtras().getInt("FLAG_RETRY_TIME"));
        // Coming from job 10001, the next retry moves to id 10002 and its latency doubles to
        // 300000 ms.
        ContactSyncJobScheduler.scheduleJobRetry(mApp, 10002, 10001);
        assertEquals(300000, mScheduler.getPendingJob(10002).getMinLatencyMillis());
        // Coming from job 10002, the retries end: job 10001 is set to wait on three content URIs,
        // with its retry count back at 0.
        ContactSyncJobScheduler.scheduleJobRetry(mApp, 10002, 10002);
        JobInfo waiting = mScheduler.getPendingJob(10001);
        assertEquals(3, waiting.getTriggerContentUris().length);
        assertEquals(0, waiting.getExtras().getInt("FLAG_RETRY_TIME"));
        // A stopped job starts the sequence again
        ContactSyncJobScheduler.setRetryCount(2);
        // Even with the count at 2, scene 10005 from job 10001 gives job 10002 with the first
        // latency of 150000 ms.
        ContactSyncJobScheduler.scheduleJobRetry(mApp, 10005, 10001);
        assertEquals(150000, mScheduler.getPendingJob(10002).getMinLatencyMillis());

        // A trigger during a run is kept for after it; without one the next sync waits for changes
        ContactSyncJobScheduler.setSyncRunningStatus(true);
        broadcast(10004);
        assertNull(mScheduler.getPendingJob(10000));
        // The trigger held during the run comes out as job 10001 with scene 10001 and a 10000 ms
        // maximum delay, and the running flag is cleared.
        ContactSyncJobScheduler.rescheduleAfterFinished(mApp, 10000);
        JobInfo restart = mScheduler.getPendingJob(10001);
        assertEquals(10001, restart.getExtras().getInt("FLAG_SYNC_SCENE"));
        assertEquals(10000, restart.getMaxExecutionDelayMillis());
        assertFalse(ContactSyncJobScheduler.isSyncServiceRunning());
        ContactSyncJobScheduler.setSyncRunningStatus(true);
        // No trigger came in during this second run, so job 10001 waits on the three content URIs
        // instead.
        ContactSyncJobScheduler.rescheduleAfterFinished(mApp, 10000);
        assertEquals(3, mScheduler.getPendingJob(10001).getTriggerContentUris().length);
    }

    /**
     * Idling the main looper makes the receiver run before the method returns, so the job is
     * pending when the caller checks.
     */
    private void broadcast(int scene) {
        mApp.sendBroadcast(new Intent("com.huawei.android.hicloud.intent.STARTSYNC").putExtra("syncScene", scene));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Carries only the job's id and extras; every other constructor argument is null, 0 or false.
     */
    private static JobParameters params(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false,
                null, null, null);
    }

    /** A phone contact, as synced (sync1/sync2 set) when a guid is given. */
    private long insertRawContact(String guid, int dirty, int deleted) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "Phone");
        values.put(RawContacts.ACCOUNT_TYPE, PHONE);
        // A null guid leaves SYNC1 and SYNC2 null, which makes a contact that was never synced.
        values.put(RawContacts.SYNC1, guid);
        values.put(RawContacts.SYNC2, guid);
        values.put(RawContacts.DIRTY, dirty);
        values.put(RawContacts.DELETED, deleted);
        // The insert goes through SqlConstants.CONTACT_RAW_URI, and the new id is the last path
        // segment of the returned URI.
        long id = Long.parseLong(mResolver.insert(SqlConstants.CONTACT_RAW_URI, values).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // Every contact gets a structured-name row holding its own id.
        name.put(StructuredName.GIVEN_NAME, "Contact " + id);
        mResolver.insert(SqlConstants.CONTACT_DATA_URI, name);
        return id;
    }

    /**
     * Groups get sync1 "s1" and sync2 "s2", so that after a delete the test can tell which of the
     * two columns was cleared.
     */
    private long insertGroup(String title) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title);
        values.put(Groups.ACCOUNT_TYPE, PHONE);
        values.put(Groups.SYNC1, "s1");
        values.put(Groups.SYNC2, "s2");
        return Long.parseLong(mResolver.insert(SqlConstants.CONTACT_GROUP_URI, values).getLastPathSegment());
    }

    /**
     * Returns null both when no row has this _id and when the value is null, so a deleted row and
     * a cleared column both read as null.
     */
    private String column(Uri uri, long id, String column) {
        try (Cursor cursor = mResolver.query(uri, new String[] {column}, "_id=" + id, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
