/*
 * Packs photo attachments read from a content provider into one zip archive, and unpacks such an
 * archive into a directory. The outer zipFiles opens a single ZipOutputStream and runs the private
 * overload first for normal entries, then for recycle entries. The overload turns each name and
 * file id into a provider URI and copies it in through zipFile. When an entry fails with a
 * ZipException, it queues dirty-flag updates, applies them in one batch and then throws. unZipFile
 * checks its inputs and the archive length, then streams each entry through writeBuffer, which
 * keeps every output path inside the target directory.
 */
package com.huawei.contacts.sync.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    private static final String TAG = "ZipHelper";
    /**
     * Holds 1048576 bytes (1 MiB), cast to int and used both as the buffered stream size and as
     * the copy buffer size in zipFile.
     */
    private static final long BUFFER_SIZE = 1048576;
    /**
     * Compared with the compressed archive's file length, not with the total size of the extracted
     * entries.
     */
    private static final long MAX_FILE_SIZE = 1073741824;

    /**
     * Both passes share mapNameRawContactID to map entry names to raw contact ids. Any IOException
     * from a pass is rethrown as a FileNotFoundException with no message, so callers see one
     * exception type whether destFile could not be opened or a pass failed.
     */
    static void zipFiles(Context context, File destFile, Map<String, String> mapNameFileId,
            Map<String, String> recycleNameFileId, Map<String, String> mapNameRawContactID)
            throws FileNotFoundException {
        // This is opened before the try, so a FileNotFoundException here escapes directly and
        // there is no stream to close.
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(destFile), (int) BUFFER_SIZE));
        try {
            // An empty map skips its pass, so if both maps are empty the archive holds no entries.
            if (mapNameFileId.size() > 0) {
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "[zipFiles] normal size = " + mapNameFileId.size());
                }
                try {
                    zipFiles(context, true, zipOut, mapNameFileId, mapNameRawContactID);
                } catch (IOException e) {
                    HwLog.e(TAG, "[zipFiles] normal IO error occurs when zip files.");
                    throw new FileNotFoundException();
                }
            }
            if (recycleNameFileId.size() > 0) {
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(TAG, "[zipFiles] recycle size = " + recycleNameFileId.size());
                }
                try {
                    zipFiles(context, false, zipOut, recycleNameFileId, mapNameRawContactID);
                } catch (IOException e) {
                    HwLog.e(TAG, "[zipFiles] recycle IO error occurs when zip files.");
                    throw new FileNotFoundException();
                }
            }
        } finally {
            IoUtil.closeQuietly(zipOut);
        }
    }

    /**
     * isNormal chooses the provider URI form and the table that setDirtyOps targets. Only
     * ZipExceptions are collected. Any other IOException from zipFile escapes the loop at once,
     * and updates queued so far are never applied.
     */
    private static void zipFiles(Context context, boolean isNormal, ZipOutputStream zipOut,
            Map<String, String> mapNameFileId, Map<String, String> mapNameRawContactID)
            throws IOException {
        long startTime = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>(10);
        Set<Entry<String, String>> entries = mapNameFileId.entrySet();
        for (Entry<String, String> entry : entries) {
            String name = entry.getKey();
            String bigFileId = entry.getValue();
            // An empty name or id ends the whole pass without an exception, so the entries that
            // remain are not zipped.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(bigFileId)) {
                HwLog.w(TAG, "[zipFiles] name or file id is null");
                return;
            }
            // A null URI is handled inside zipFile, which logs and returns without adding an
            // entry.
            Uri uri = IoUtil.getProviderPhotoUri(isNormal, name, bigFileId);
            try {
                zipFile(context, uri, zipOut, name);
            } catch (ZipException e) {
                // sync2 is both logged and used as a gate. For example, if one of three entries
                // fails and its sync2 is non-null, one update is queued, and the pass throws after
                // the loop ends.
                String rawContactId = mapNameRawContactID.get(name);
                String sync2 = SqlHelper.getSyncByRawContactId(context, rawContactId, isNormal);
                HwLog.e(TAG, "[zipFiles] Zip error. name = " + name + " fileId = " + bigFileId
                    + " sync2= " + sync2);
                if (sync2 != null) {
                    setDirtyOps(mapNameRawContactID, name, isNormal, operationList);
                }
            }
        }
        // Throwing after the batch has been applied lets the outer zipFiles report the failure as
        // a FileNotFoundException.
        if (operationList.size() > 0) {
            updateZipExpResult(context, operationList);
            throw new IOException();
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "Zip attachments files usage "
                    + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Sends all queued updates to the contacts authority in one applyBatch call. Failures are only
     * logged, so the caller still throws its IOException afterwards.
     */
    private static void updateZipExpResult(Context context, ArrayList<ContentProviderOperation>
                                                   operationList) {
        try {
            context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, operationList);
        } catch (RemoteException e) {
            HwLog.e(TAG, "updateSyncResult. failed in applyPatch.");
        } catch (OperationApplicationException e) {
            HwLog.e(TAG, "updateSyncResult. failed in applyPatch.");
        }
    }

    // Clears the dirty flag of the raw contact whose attachment could not be zipped.
    private static void setDirtyOps(Map<String, String> mapNameRawContactID,
                                    String name, boolean isNormal,
                                    ArrayList<ContentProviderOperation> operationList) {
        // Normal entries update RawContacts matched on _id. Recycle entries update the recycle
        // table matched on raw_contact_id.
        String rawContactId = mapNameRawContactID.get(name);
        if (!isNormal) {
            operationList.add(ContentProviderOperation
                    .newUpdate(RecycleSqlConstants.RecycleUri.CONTENT_URI)
                    .withValue("dirty", 0)
                    .withSelection("raw_contact_id=?",
                            new String[]{rawContactId}).build());
        } else {
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue("dirty", 0)
                    .withSelection("_id=?",
                            new String[]{rawContactId}).build());
        }
    }

    /**
     * Adds one entry named name, copied in 1 MiB chunks. A FileNotFoundException is rethrown as a
     * ZipException, so a missing source is handled like a zip error and can trigger the dirty
     * reset. Other IOExceptions are rethrown without their message.
     */
    private static void zipFile(Context context, Uri srcFileUri,
                                ZipOutputStream zipOut, String name)
            throws IOException {
        if (srcFileUri == null) {
            HwLog.e(TAG, "[zipFile] srcFileUri is null!");
            return;
        }
        BufferedInputStream bufIn = null;
        AssetFileDescriptor afd = null;
        try {
            afd = context.getContentResolver().openAssetFileDescriptor(srcFileUri, "r");
            // A null descriptor is logged, and the method returns normally without adding an
            // entry.
            if (afd != null) {
                byte[] buff = new byte[(int) BUFFER_SIZE];
                bufIn = new BufferedInputStream(afd.createInputStream(), (int) BUFFER_SIZE);
                // Both passes write to the same stream, so a name present in both maps makes
                // putNextEntry throw a ZipException for a duplicate entry during the recycle pass.
                zipOut.putNextEntry(new ZipEntry(name));
                int index = bufIn.read(buff);
                while (index != -1) {
                    zipOut.write(buff, 0, index);
                    index = bufIn.read(buff);
                }
                zipOut.flush();
                // closeEntry finishes this entry's data before the next putNextEntry call.
                zipOut.closeEntry();
            } else {
                HwLog.e(TAG, "[zipFile] get a null AssetFileDescriptor");
            }
        } catch (ZipException e) {
            HwLog.e(TAG, "[zipFile] Zip error.");
            throw new ZipException("Zip error");
        } catch (FileNotFoundException e) {
            HwLog.e(TAG, "[zipFile] " + ExceptionParser.getExceptionTag("FileNotFoundException"));
            throw new ZipException("[zipFile] FileNotFoundException.");
        } catch (IOException e) {
            HwLog.e(TAG, "[zipFile] IO error.");
            throw new IOException();
        } finally {
            IoUtil.closeQuietly(bufIn);
            IoUtil.closeQuietly(afd);
        }
    }

    /**
     * Throws on a null file, a null or empty path, a directory that cannot be created, an archive
     * longer than 1073741824 bytes (1 GiB), or an entry that cannot be read or written. Entries
     * are extracted in archive order into unZipPath.
     */
    public static void unZipFile(File zipFile, String unZipPath)
            throws IOException {
        if (zipFile == null) {
            HwLog.w(TAG, "[unZipFile] zip file is null");
            throw new IOException("zip file is null.");
        }
        if (unZipPath == null || unZipPath.length() == 0) {
            HwLog.w(TAG, "[unZipFile] unZipPath is null");
            throw new IOException("zip file is null.");
        }
        File unZipDir = new File(unZipPath);
        if (!unZipDir.exists()) {
            if (!unZipDir.mkdirs()) {
                HwLog.e(TAG, "[unZipFile] create unzip path fail");
                throw new IOException("create unzip path fail.");
            }
        }
        // This check runs after the directory is created, so an oversized archive can leave a new
        // empty directory behind.
        if (zipFile.length() > MAX_FILE_SIZE) {
            HwLog.e(TAG, "[unZipFile] File being unzipped is larger than MAX_BUFF_SIZE");
            throw new IOException("File being unzipped is larger than MAX_FILE_SIZE.");
        }
        ZipInputStream zipInStream = null;
        try {
            zipInStream = new ZipInputStream(new FileInputStream(zipFile));
            // getNextEntry returns null after the last entry. writeBuffer reads only up to the end
            // of the current entry, which is where ZipInputStream.read returns -1.
            ZipEntry perZipEntry = zipInStream.getNextEntry();
            while (perZipEntry != null) {
                writeBuffer(perZipEntry, zipInStream, unZipDir);
                perZipEntry = zipInStream.getNextEntry();
            }
        } catch (IOException e) {
            HwLog.e(TAG, "[unZipFile] unzipFile IO error");
            // The same exception is rethrown so its message reaches the caller.
            throw e;
        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.close();
                } catch (IOException e) {
                    HwLog.e(TAG, "[unZipFile] unzipFile finally IO error occur.");
                }
            }
        }
    }

    private static void writeBuffer(ZipEntry perZipEntry, ZipInputStream zipInStream,
                                    File prefixFile) throws IOException {
        String perFileName = perZipEntry.getName();
        // Reject entry names that could escape the target directory.
        if (perFileName == null || perFileName.contains("../")) {
            HwLog.e(TAG, "[writeBuffer] src per File name is illegal");
            throw new IOException("src per File name is illegal.");
        }
        int byteRead;
        File perFile = new File(prefixFile, perFileName);
        // Canonical paths catch escapes that the "../" test misses. For example, the entry
        // "sub/.." resolves to the target directory itself and fails the prefix test below.
        String canonicalDir = prefixFile.getCanonicalPath();
        String canonicalFile = perFile.getCanonicalPath();
        // A separator is appended so that a sibling such as /data/out2/x does not pass as lying
        // under /data/out.
        if (!canonicalFile.startsWith(canonicalDir.endsWith(File.separator)
                ? canonicalDir : canonicalDir + File.separator)) {
            HwLog.e(TAG, "[writeBuffer] src per File name is illegal");
            throw new IOException("src per File name is illegal.");
        }
        FileOutputStream fileOut = null;
        try {
            // Parent folders are never created, so an entry in a subfolder that does not exist, or
            // a directory entry, fails here and ends up as an IOException.
            fileOut = new FileOutputStream(perFile);
            byte[] buffer = new byte[10240];
            // With a non-empty buffer, read returns -1 at the end of the entry, which stops the
            // loop.
            while ((byteRead = zipInStream.read(buffer)) > 0) {
                fileOut.write(buffer, 0, byteRead);
            }
            fileOut.flush();
        } catch (FileNotFoundException e) {
            HwLog.e(TAG, "File not found");
            throw new IOException("File not found");
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    HwLog.e(TAG, "[writeBuffer] WriteBuffer finally IO error occur.");
                }
            }
        }
    }
}
