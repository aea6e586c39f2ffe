/*
 * The start: the app on its host (Robolectric), with the host's contacts provider stand-in from
 * stubs/. It loads the contacts of the vCard file named on the command line into that provider,
 * delivers the cloud app's STARTSYNC broadcast, runs what the app then asks of the host (the job
 * it scheduled, and the foreground service that job starts for a first sync) and prints what the
 * stand-in cloud holds afterwards. JUnit's runner only hosts the run: it is not a test.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.huawei.android.hicloud.sync.logic.CloudStore;
import com.huawei.contacts.sync.ContactSyncForeService;
import com.huawei.contacts.sync.ContactSyncJobService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartOnHost {
    public static void main(String[] args) {
        System.setProperty("start.vcf", args[0]);
        Result result = JUnitCore.runClasses(StartOnHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user granted the contacts permissions the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, CallLog.AUTHORITY);
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                readVcards(System.getProperty("start.vcf")));

        // The cloud app, when the user turns the contacts sync on
        app.sendBroadcast(new Intent("com.huawei.android.hicloud.intent.STARTSYNC")
                .setPackage(app.getPackageName()).putExtra("syncScene", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // The host's job scheduler runs the job, and starts the service the job asks for
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        System.out.println("job " + job.getId() + " scheduled, scene " + job.getExtras().getInt("FLAG_SYNC_SCENE"));
        Robolectric.buildService(ContactSyncJobService.class).create().get().onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        ContactSyncForeService service = Robolectric.buildService(ContactSyncForeService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        while (!shadowOf(service).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        for (String dataType : new String[] {"contact", "group"}) {
            System.out.println("cloud " + dataType + " records: " + CloudStore.getRecords(app, dataType).size());
            CloudStore.getRecords(app, dataType).values().forEach(System.out::println);
        }
    }

    /** Each vCard becomes a phone contact with its name, numbers and email addresses, as a contacts app imports it. */
    private static ArrayList<ContentProviderOperation> readVcards(String file) throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int rawContact = 0;
        String[] name = {};
        for (String line : Files.readAllLines(Paths.get(file))) {
            String property = line.replaceAll(":.*", "");
            String value = line.substring(line.indexOf(':') + 1);
            int type = property.contains("CELL") ? Phone.TYPE_MOBILE : property.contains("WORK") ? Phone.TYPE_WORK
                    : property.contains("HOME") ? Phone.TYPE_HOME : Phone.TYPE_OTHER;
            if (line.equals("BEGIN:VCARD")) {
                rawContact = operations.size();
                operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_NAME, "Phone")
                        .withValue(RawContacts.ACCOUNT_TYPE, "com.android.huawei.phone").build());
            } else if (property.equals("N")) {
                name = (value + ";;").split(";");
            } else if (property.equals("FN")) {
                operations.add(data(rawContact, StructuredName.CONTENT_ITEM_TYPE, value)
                        .withValue(StructuredName.FAMILY_NAME, name[0])
                        .withValue(StructuredName.GIVEN_NAME, name[1]).build());
            } else if (property.startsWith("TEL")) {
                operations.add(data(rawContact, Phone.CONTENT_ITEM_TYPE, value).withValue(Phone.TYPE, type).build());
            } else if (property.startsWith("EMAIL")) {
                operations.add(data(rawContact, Email.CONTENT_ITEM_TYPE, value).withValue(Email.TYPE,
                        property.contains("WORK") ? Email.TYPE_WORK : Email.TYPE_HOME).build());
            }
        }
        return operations;
    }

    private static ContentProviderOperation.Builder data(int rawContact, String mimeType, String value) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
                .withValue(Data.MIMETYPE, mimeType).withValue(Data.DATA1, value);
    }
}
