/*
 * Stand-in for the host's contacts provider (authority com.android.contacts, with the maker's
 * recycle-bin table behind "recycle") and call-log provider (authority call_log), which Robolectric
 * lacks. The rows live in an in-memory SQLite database; only the URIs, columns and rules that the
 * app's code uses are served. It is registered as the host would have it, once per authority:
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts") and
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, "call_log").
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW = 0;
    private static final int PROFILE_RAW = 1;
    private static final int DATA = 2;
    private static final int PROFILE_DATA = 3;
    private static final int ENTITIES = 4;
    private static final int CONTACTS = 5;
    private static final int PROFILE = 6;
    private static final int GROUPS = 7;
    private static final int RECYCLE = 8;
    private static final int CALLS = 9;
    private static final int LOOKUP = 10;
    private static final int RAW_PHOTO = 11;
    private static final int DISPLAY_PHOTO = 12;
    private static final int RECYCLE_PHOTO = 13;
    private static final int DEBUG_INFO = 14;

    // Per code up to CALLS: table written (null: read only), table or view read, rows the URI
    // covers, path notified on a change.
    private static final String[][] TARGETS = {
            {"raw_contacts", "VIEW_RAW_CONTACTS", "is_profile=0", "raw_contacts"},
            {"raw_contacts", "VIEW_RAW_CONTACTS", "is_profile=1", "profile"},
            {"data", "view_data", "is_profile=0", "raw_contacts"},
            {"data", "view_data", "is_profile=1", "profile"},
            {null, "view_entities", "is_profile=0", null},
            {null, "view_contacts", "is_profile=0", null},
            {null, "view_contacts", "is_profile=1", null},
            {"groups", "groups", "1", "groups"},
            {"DELETED_RAW_CONTACTS", "DELETED_RAW_CONTACTS", "1", "recycle"},
            {"calls", "calls", "1", "calls"}
    };

    // Updates that touch only these columns are sync bookkeeping: no version or dirty change.
    private static final Set<String> SYNC_COLUMNS =
            Set.of("sync1", "sync2", "sync3", "sync4", "dirty", "old_local_id");

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String DATA_COLUMNS;
    private static final String SYNC = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "raw_contacts", RAW);
        MATCHER.addURI(authority, "profile/raw_contacts", PROFILE_RAW);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "profile/data", PROFILE_DATA);
        MATCHER.addURI(authority, "raw_contact_entities", ENTITIES);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "profile", PROFILE);
        MATCHER.addURI(authority, "groups", GROUPS);
        MATCHER.addURI(authority, "recycle", RECYCLE);
        MATCHER.addURI("call_log", "calls", CALLS);
        MATCHER.addURI(authority, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(authority, "raw_contacts/#/display_photo", RAW_PHOTO);
        MATCHER.addURI(authority, "display_photo/#", DISPLAY_PHOTO);
        MATCHER.addURI(authority, "recycle/*/display_photo/*", RECYCLE_PHOTO);
        MATCHER.addURI(authority, "database_debug_info", DEBUG_INFO);
        StringBuilder columns = new StringBuilder("mimetype");
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
        }
        for (int i = 1; i <= 4; i++) {
            columns.append(", data_sync").append(i);
        }
        DATA_COLUMNS = columns.toString();
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_profile INTEGER DEFAULT 0,"
                    + " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 1, " + SYNC + ", starred INTEGER DEFAULT 0,"
                    + " times_contacted INTEGER DEFAULT 0, starred_order INTEGER, is_private INTEGER DEFAULT 0,"
                    + " old_local_id TEXT, last_updated INTEGER)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, "
                    + DATA_COLUMNS.replace(",", " TEXT,") + " TEXT)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_res INTEGER,"
                    + " group_is_read_only INTEGER DEFAULT 0, account_name TEXT, account_type TEXT,"
                    + " deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1, " + SYNC + ")",
            "CREATE TABLE DELETED_RAW_CONTACTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id TEXT,"
                    + " delete_package TEXT, delete_time INTEGER, display_name TEXT, delete_account TEXT,"
                    + " has_reported INTEGER DEFAULT 0, action INTEGER, backup TEXT, date INTEGER,"
                    + " deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1, " + SYNC + ","
                    + " backup_unstruct TEXT)",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1,"
                    + " date INTEGER, duration INTEGER, type INTEGER, features INTEGER DEFAULT 0,"
                    + " subscription_component_name TEXT, subscription_id TEXT, name TEXT, numbertype INTEGER,"
                    + " countryiso TEXT, is_read INTEGER, geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT,"
                    + " normalized_number TEXT, formatted_number TEXT, last_modified INTEGER, new INTEGER DEFAULT 1)",
            "CREATE VIEW VIEW_RAW_CONTACTS AS SELECT *, _id AS contact_id FROM raw_contacts",
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts._id AS contact_id, is_profile, account_name,"
                    + " account_type, deleted, dirty, version, sync1, sync2, sync3, sync4"
                    + " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id",
            "CREATE VIEW view_entities AS SELECT raw_contacts.*, raw_contacts._id AS contact_id, data._id AS data_id, "
                    + DATA_COLUMNS + " FROM raw_contacts LEFT JOIN data ON raw_contact_id = raw_contacts._id",
            // Each raw contact is its own contact; lookup key and contact id are the raw contact id.
            "CREATE VIEW view_contacts AS SELECT _id, _id AS lookup, is_profile,"
                    + " last_updated AS contact_last_updated_timestamp, EXISTS (SELECT 1 FROM data"
                    + " WHERE raw_contact_id = raw_contacts._id AND mimetype = 'vnd.android.cursor.item/phone_v2')"
                    + " AS has_phone_number FROM raw_contacts WHERE deleted = 0"
    };

    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null from this stub, whereas the platform's contacts and call-log
        // providers return a MIME type for the URIs they serve.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int code = MATCHER.match(uri);
        if (code == DEBUG_INFO) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"db_corrupted"});
            cursor.addRow(new Object[] {String.valueOf(!mDb.getReadableDatabase().isDatabaseIntegrityOk())});
            return cursor;
        }
        if (code < 0 || code > CALLS) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return select(code, uri, projection, selection, args, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = MATCHER.match(uri);
        String table = table(code, uri);
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        if (code == RAW || code == PROFILE_RAW) {
            row.put("is_profile", code == PROFILE_RAW ? 1 : 0);
            row.put("last_updated", System.currentTimeMillis());
        }
        if (code == CALLS) {
            row.put("last_modified", System.currentTimeMillis());
        } else if (!"data".equals(table) && !row.containsKey("dirty")) {
            row.put("dirty", syncAdapter ? 0 : 1);
        }
        long id = mDb.getWritableDatabase().insertOrThrow(table, null, row);
        if ("data".equals(table)) {
            touch("raw_contacts", row.getAsString("raw_contact_id"), !syncAdapter);
        }
        notifyChange(uri, code);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return change(MATCHER.match(uri), uri, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (MATCHER.match(uri) == LOOKUP) {
            return change(RAW, uri, null, "_id=? AND deleted=0", new String[] {uri.getPathSegments().get(2)});
        }
        return change(MATCHER.match(uri), uri, null, selection, args);
    }

    // The whole batch runs in one transaction; back references are resolved by the framework.
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDb.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Photo files: writing raw_contacts/<id>/display_photo stores the file under the id of the
     * raw contact's photo row (or card row, with key_camcard_mimetype), whose data14 then names it
     * for display_photo/<data14>. Writing recycle/<raw_contact_id>/display_photo/<file name> stores
     * it under the file name and records that name as data14 in the recycled contact's
     * unstructured-data JSON, which recycle/<file name>/display_photo/<data14> then reads.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int code = MATCHER.match(uri);
        List<String> segments = uri.getPathSegments();
        String name;
        if (code == RAW_PHOTO) {
            name = savePhotoRow(uri, segments.get(1));
        } else if (code == RECYCLE_PHOTO) {
            name = segments.get(3);
            if (mode.contains("w")) {
                saveRecyclePhotoName(uri, segments.get(1), name);
            }
        } else if (code == DISPLAY_PHOTO) {
            name = segments.get(1);
        } else {
            throw new FileNotFoundException("Unsupported URI: " + uri);
        }
        File dir = getContext().getDir(code == RECYCLE_PHOTO ? "recycle_photos" : "photos", Context.MODE_PRIVATE);
        File file = new File(dir, name);
        if (mode.contains("w")) {
            file.delete();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    // Rows the URI covers: its own filter, the caller's selection as given and, on raw contacts,
    // the account_name and account_type query parameters.
    private Cursor select(int code, Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        StringBuilder where = new StringBuilder(TARGETS[code][2]);
        if (!TextUtils.isEmpty(selection)) {
            where.append(" AND (").append(selection).append(')');
        }
        List<String> whereArgs = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
        for (String column : new String[] {"account_name", "account_type"}) {
            String value = uri.getQueryParameter(column);
            if (value != null && (code == RAW || code == PROFILE_RAW)) {
                where.append(" AND ").append(column).append("=?");
                whereArgs.add(value);
            }
        }
        return mDb.getReadableDatabase().query(TARGETS[code][1], projection, where.toString(),
                whereArgs.toArray(new String[0]), null, null, sortOrder);
    }

    /**
     * Updates (values given) or deletes the rows the URI covers. A content change raises the
     * row's version and, unless a sync adapter writes or the values set dirty, marks it dirty; a
     * data change does so on its raw contact. A plain delete of a raw contact, group or recycle
     * row only marks it deleted; a sync adapter's delete removes it, a raw contact with its data.
     */
    private int change(int code, Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(code, uri);
        boolean syncAdapter = isSyncAdapter(uri);
        boolean isData = "data".equals(table);
        boolean synced = !isData && code != CALLS;
        boolean content = values == null || !SYNC_COLUMNS.containsAll(values.keySet());
        ContentValues row = values;
        if (code == CALLS && values != null) {
            row = new ContentValues(values);
            row.put("last_modified", System.currentTimeMillis());
        }
        SQLiteDatabase db = mDb.getWritableDatabase();
        int count = 0;
        try (Cursor rows = select(code, uri, new String[] {"_id", isData ? "raw_contact_id" : "_id"},
                selection, args, null)) {
            while (rows.moveToNext()) {
                String[] id = {rows.getString(0)};
                if (row != null) {
                    count += db.update(table, row, "_id=?", id);
                } else if (synced && !syncAdapter) {
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    count += db.update(table, deleted, "_id=?", id);
                } else {
                    count += db.delete(table, "_id=?", id);
                    if ("raw_contacts".equals(table)) {
                        db.delete("data", "raw_contact_id=?", id);
                    }
                }
                if (isData) {
                    touch("raw_contacts", rows.getString(1), !syncAdapter);
                } else if (synced && content) {
                    touch(table, id[0], !syncAdapter && (values == null || !values.containsKey("dirty")));
                }
            }
        }
        if (count > 0) {
            notifyChange(uri, code);
        }
        return count;
    }

    private void touch(String table, String id, boolean dirty) {
        String sql = "UPDATE " + table + " SET version=version+1" + (dirty ? ", dirty=1" : "");
        if ("raw_contacts".equals(table)) {
            mDb.getWritableDatabase().execSQL(sql + ", last_updated=? WHERE _id=?",
                    new Object[] {System.currentTimeMillis(), id});
        } else {
            mDb.getWritableDatabase().execSQL(sql + " WHERE _id=?", new Object[] {id});
        }
    }

    private String savePhotoRow(Uri uri, String rawContactId) {
        String mimetype = uri.getQueryParameter("key_camcard_mimetype");
        String[] args = {rawContactId, mimetype == null ? ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE : mimetype};
        SQLiteDatabase db = mDb.getWritableDatabase();
        long id;
        try (Cursor rows = db.query("data", new String[] {"_id"}, "raw_contact_id=? AND mimetype=?", args,
                null, null, "_id")) {
            if (rows.moveToFirst()) {
                id = rows.getLong(0);
            } else {
                ContentValues photoRow = new ContentValues();
                photoRow.put("raw_contact_id", args[0]);
                photoRow.put("mimetype", args[1]);
                id = db.insertOrThrow("data", null, photoRow);
            }
        }
        ContentValues fileId = new ContentValues();
        fileId.put("data14", id);
        db.update("data", fileId, "_id=?", new String[] {String.valueOf(id)});
        touch("raw_contacts", rawContactId, !isSyncAdapter(uri));
        notifyChange(uri, RAW);
        return String.valueOf(id);
    }

    private void saveRecyclePhotoName(Uri uri, String rawContactId, String fileName) {
        try (Cursor rows = mDb.getReadableDatabase().query("DELETED_RAW_CONTACTS",
                new String[] {"_id", "backup_unstruct"}, "raw_contact_id=? AND backup_unstruct IS NOT NULL",
                new String[] {rawContactId}, null, null, null)) {
            while (rows.moveToNext()) {
                JSONObject json = new JSONObject(rows.getString(1));
                JSONArray entries = json.getJSONArray("data");
                for (int i = 0; i < entries.length(); i++) {
                    if (fileName.equals(entries.getJSONObject(i).optString("data10"))) {
                        entries.getJSONObject(i).put("data14", fileName);
                    }
                }
                ContentValues unstruct = new ContentValues();
                unstruct.put("backup_unstruct", json.toString());
                change(RECYCLE, uri, unstruct, "_id=?", new String[] {rows.getString(0)});
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyChange(Uri uri, int code) {
        getContext().getContentResolver().notifyChange(new Uri.Builder().scheme("content")
                .authority(uri.getAuthority()).path(TARGETS[code][3]).build(), null, false);
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    private static String table(int code, Uri uri) {
        if (code < 0 || code > CALLS || TARGETS[code][0] == null) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return TARGETS[code][0];
    }
}
