/*
 * Provides SHA-256 hashing and quiet-close helpers, and prepares the zip files that carry contact
 * photos through sync under the app's data directory. uploadInner reads raw contact ids from a URI
 * parameter and has SqlHelper collect file ids for them into three maps. It then has ZipHelper
 * write sync_upload.zip and returns a read-only descriptor over that file. downloadInner instead
 * returns a writable, empty sync_download.zip for the caller to fill. Both first create and then
 * empty the img folders under sync_upload and sync_download, so each call starts without files
 * left from an earlier run.
 */
package com.huawei.contacts.sync.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class IoUtil {
    private static final String TAG = "IOUtil";

    /**
     * Makes the hash independent of input order. The list is sorted in place, which reorders the
     * caller's list, then joined with commas and hashed. For example, ["b", "a"] becomes "a,b"
     * before hashing. A null or empty list, or one whose joined text is empty such as [""], gives
     * null.
     */
    public static String getGroupHash(List<String> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Collections.sort(list);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        if (sb.length() > 0) {
            return getStringSha256(sb.toString());
        }
        return null;
    }

    /**
     * Hashes the text's UTF-8 bytes. Null input returns null, and if UTF-8 is unavailable the text
     * is returned unchanged.
     */
    public static String getStringSha256(String text) {
        if (text == null) {
            HwLog.w(TAG, "[getStringSHA256] get string SHA256 null");
            return text;
        }
        try {
            return getByteArraySha256(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            HwLog.e(TAG, "[getStringSHA256] UnsupportedEncodingException, get string SHA256 failed");
            return text;
        }
    }

    /**
     * The digest is formatted by StringUtil.getHash. If SHA-256 is unavailable, the result is
     * Arrays.toString of the input bytes instead.
     */
    public static String getByteArraySha256(byte[] bytes) {
        if (bytes == null) {
            HwLog.w(TAG, "[getStringSHA256] get string SHA256 null");
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            return StringUtil.getHash(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            HwLog.e(TAG, "[getStringSHA256] NoSuchAlgorithmException, get string SHA256 failed");
            return Arrays.toString(bytes);
        }
    }

    /**
     * Close failures are logged and not rethrown, so a call in a finally block cannot replace an
     * exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                HwLog.e(TAG, "[closeQuietly] Closeable close exception !");
            }
        }
    }

    public static void closeQuietly(AssetFileDescriptor assetFileDescriptor) {
        if (assetFileDescriptor != null) {
            try {
                assetFileDescriptor.close();
            } catch (IOException e) {
                HwLog.e(TAG, "[closeQuietly] AssetFileDescriptor close exception !");
            }
        }
    }

    /**
     * A normal photo maps to display_photo/<name> under the contacts authority. A recycled one
     * adds a recycle/<key>/ prefix, so key "k" and name "p.jpg" give
     * recycle/k/display_photo/p.jpg.
     */
    public static Uri getProviderPhotoUri(boolean isNormal, String recycleKey, String photoFileName) {
        if (isNormal) {
            return Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "display_photo/" + photoFileName);
        }
        return Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "recycle/" + recycleKey + File.separator + "display_photo/" + photoFileName);
    }

    /**
     * mkdir creates only one level, so the getters create the data directory and sync_upload or
     * sync_download first, and the img child is made here. Creation failures are only logged.
     */
    private static void initSyncTempDir(Context context) {
        File syncUploadDir = getSyncUploadDir(context);
        if (!syncUploadDir.exists() && !syncUploadDir.mkdir()) {
            HwLog.w(TAG, "[initSyncTempDir] init sync upload dir failed");
        }
        File syncDownloadDir = getSyncDownloadDir(context);
        if (!syncDownloadDir.exists() && !syncDownloadDir.mkdir()) {
            HwLog.w(TAG, "[initSyncTempDir] init sync download dir failed");
        }
    }

    private static File getSyncUploadDir(Context context) {
        File zipUploadDir = getZipUploadDir(context);
        if (!zipUploadDir.exists() && !zipUploadDir.mkdir()) {
            HwLog.w(TAG, "[getSyncUploadDir] init sync upload dir failed");
        }
        return new File(zipUploadDir, "img");
    }

    public static File getSyncDownloadDir(Context context) {
        File zipDownloadDir = getZipDownloadDir(context);
        if (!zipDownloadDir.exists() && !zipDownloadDir.mkdir()) {
            HwLog.w(TAG, "[getSyncDownloadDir] init sync download dir failed");
        }
        return new File(zipDownloadDir, "img");
    }

    private static File getZipUploadDir(Context context) {
        File dataDir = context.getDataDir();
        if (!dataDir.exists() && !dataDir.mkdir()) {
            HwLog.w(TAG, "[getZipUploadDir] init sync upload dir failed");
        }
        return new File(dataDir, "sync_upload");
    }

    public static File getZipDownloadDir(Context context) {
        File dataDir = context.getDataDir();
        if (!dataDir.exists() && !dataDir.mkdir()) {
            HwLog.w(TAG, "[getZipDownloadDir] init sync download dir failed");
        }
        return new File(dataDir, "sync_download");
    }

    private static void clearSyncTempDir(Context context) {
        clearSyncUploadDir(context);
        clearSyncDownloadDir(context);
    }

    private static void clearSyncDownloadDir(Context context) {
        clearDir(getSyncDownloadDir(context));
    }

    private static void clearSyncUploadDir(Context context) {
        clearDir(getSyncUploadDir(context));
    }

    /**
     * Deletes everything inside the directory but keeps the directory itself, so the img folders
     * survive a clear. A regular file or a missing path is left alone.
     */
    private static void clearDir(File file) {
        if (file != null && file.exists()) {
            if (!file.isFile()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length != 0) {
                    for (File child : listFiles) {
                        deleteFile(child);
                    }
                }
            }
        }
    }

    /**
     * Works depth-first because File.delete fails on a directory that still has entries. Each
     * failure is logged and the walk continues.
     */
    private static void deleteFile(File file) {
        if (file != null && file.exists()) {
            if (file.isFile()) {
                if (!file.delete()) {
                    HwLog.w(TAG, "[deleteFile] failed to delete file ");
                }
                return;
            }
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    for (File child : listFiles) {
                        deleteFile(child);
                    }
                }
            }
            if (!file.delete()) {
                HwLog.w(TAG, "[deleteFile] failed to delete directory ");
            }
        }
    }

    /**
     * Init must run before clear so that the img folders exist, and clear then removes files from
     * a previous run. Returns null when the URI gives no ids. The ids are split on commas and
     * trimmed before SqlHelper fills the maps. Its failures surface as FileNotFoundException, the
     * only checked exception this method declares. The descriptor's length is the zip size
     * measured after ZipHelper has written it.
     */
    public static AssetFileDescriptor uploadInner(Uri uri, String mode, Context context) throws FileNotFoundException {
        initSyncTempDir(context);
        clearSyncTempDir(context);
        HashMap<String, String> mapNameFileId = new HashMap<>(16);
        HashMap<String, String> recycleNameFileId = new HashMap<>(16);
        HashMap<String, String> mapNameRawContactID = new HashMap<>(16);
        String rawContactIdsFromUri = getRawContactIdsFromUri(uri);
        if (StringUtil.isNullOrEmpty(rawContactIdsFromUri)) {
            HwLog.w(TAG, "[uploadInner] rawContactIDs is null.");
            return null;
        }
        try {
            SqlHelper.prepareUnStructDataMap(context, mapNameFileId, recycleNameFileId, mapNameRawContactID, StringUtil.trimArray(rawContactIdsFromUri.split(",")));
        } catch (PatternSyntaxException e) {
            HwLog.e(TAG, "[uploadInner] PatternSyntaxException");
            throw new FileNotFoundException();
        } catch (SyncAplicationException e) {
            HwLog.e(TAG, "[uploadInner] SyncAplicationException");
            throw new FileNotFoundException();
        }
        File file = new File(getZipUploadDir(context), "sync_upload.zip");
        ZipHelper.zipFiles(context, file, mapNameFileId, recycleNameFileId, mapNameRawContactID);
        return makeAssetFileDescriptor(context, file, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), file.length());
    }

    /**
     * Expects the ids in brackets, so "[12, 34]" yields "12, 34". A value of two characters or
     * fewer, such as "[]", gives "", and so does one without both brackets. The first '[' and the
     * last ']' are used, so any inner brackets stay in the result.
     */
    private static String getRawContactIdsFromUri(Uri uri) {
        String rawContactIds = ParseHelper.getSafeQueryParameter(uri, "raw_contact_ids");
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[getRawContactIdsFromUri] : rawContactIds = " + rawContactIds);
        }
        if (StringUtil.isNullOrEmpty(rawContactIds) || rawContactIds.length() <= 2) {
            HwLog.w(TAG, "[getRawContactIdsFromUri] rawContactIds is unValid 1");
            return "";
        }
        // take the content between '[' and ']'
        int start = rawContactIds.indexOf('[');
        int end = rawContactIds.lastIndexOf(']');
        if (start != -1 && end != -1) {
            return rawContactIds.substring(start + 1, end);
        }
        HwLog.w(TAG, "[getRawContactIdsFromUri] rawContactIds is unValid 2");
        return "";
    }

    /**
     * The descriptor is opened read-write, and its length is left as -1 (unknown), so it reaches
     * whatever the caller writes. If creating the file fails, that is only logged and the open is
     * still attempted.
     */
    public static AssetFileDescriptor downloadInner(Context context) throws FileNotFoundException {
        initSyncTempDir(context);
        clearSyncTempDir(context);
        File file = new File(getZipDownloadDir(context), "sync_download.zip");
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    HwLog.w(TAG, "[downloadInner] download file dir create failure.");
                }
            } catch (IOException e) {
                HwLog.e(TAG, "[downloadInner] : create new file exception!");
            }
        }
        // MODE_TRUNCATE: a zip left by an earlier download is emptied first
        return makeAssetFileDescriptor(context, file, ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE));
    }

    private static AssetFileDescriptor makeAssetFileDescriptor(Context context, File file, ParcelFileDescriptor parcelFileDescriptor) {
        return makeAssetFileDescriptor(context, file, parcelFileDescriptor, -1);
    }

    /**
     * Wraps the descriptor from offset 0. When context and file are both non-null, the file path
     * is labelled through DataLabelUtils, even if the descriptor is null and the method returns
     * null.
     */
    private static AssetFileDescriptor makeAssetFileDescriptor(Context context, File file, ParcelFileDescriptor parcelFileDescriptor, long length) {
        AssetFileDescriptor assetFileDescriptor = null;
        if (parcelFileDescriptor != null) {
            assetFileDescriptor = new AssetFileDescriptor(parcelFileDescriptor, 0, length);
        }
        if (!(context == null || file == null)) {
            DataLabelUtils.setMediumLevelDataLabel(context, file.getPath());
        }
        return assetFileDescriptor;
    }
}
