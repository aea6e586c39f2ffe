/*
 * Imports received contact data into the local contacts store. A zip is unpacked into the unzipdir
 * folder under the cache directory, each extracted file is split into vCard records, and the
 * records go to DataHelper as inserts or updates depending on whether their uid already exists
 * locally. A separate path reads a comma-separated uid list from a named file in the cache
 * directory and deletes those contacts. handleDecompress has to run before handleVcardParse,
 * because the parse step only reads what the unzip step left in unzipdir. Files are removed only
 * after they have been handled successfully, so failed ones stay for a later pass.
 */
package com.huawei.contacts.syncbywatchkit.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.DataHelper;
import com.huawei.contacts.sync.rawcontact.ContactVcardParser;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.DataLabelUtils;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SqlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Contacts DataHelper
 *
 */
public class ContactsDataHelper {
    private static final String TAG = "ContactsDataHelper";

    /**
     * decompress
     *
     * @param fileName filename
     * @return true: decompress success, false: decompress fail
     */
    public static boolean handleDecompress(String fileName) {
        // An empty or null name returns false without touching the file system; otherwise the
        // result is whatever unzipping reports.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        return FileUtil.unZipAndSave(fileName);
    }

    /**
     * parse vcard
     *
     * @param ctx contacts context
     * @param dataHelper contacts dataHelper
     */
    public static void handleVcardParse(Context ctx, DataHelper dataHelper) {
        // This is the same folder that FileUtil.unZipAndSave writes into, built from the fixed
        // cache path rather than from ctx.
        String cacheFileDir = FileUtil.buildCacheFileDir() + File.separator + "unzipdir";
        File cacheFiles = new File(cacheFileDir);
        File[] files = cacheFiles.listFiles();
        // A missing folder makes listFiles return null; that and a null dataHelper both end the
        // pass with nothing imported.
        if (files == null || files.length == 0 || dataHelper == null) {
            HwLog.w(TAG, "directory is empty");
            return;
        }

        for (File item : files) {
            if (item == null || !item.exists() || !item.isFile()) {
                continue;
            }

            boolean isSuccess = processSingleVcard(ctx, item, dataHelper);

            // The fixed cache prefix is swapped for ctx's data directory before labelling, so
            // /data/data/com.huawei.contacts.sync/files/unzipdir/a.vcf becomes the same relative
            // path under getDataDir().
            if (item.getPath() != null && item.getPath().contains("/data/data/com.huawei.contacts.sync")) {
                DataLabelUtils.setMediumLevelDataLabel(ctx, item.getPath()
                    .replace("/data/data/com.huawei.contacts.sync", ctx.getDataDir().toString()));
            }

            // Only a fully imported file is deleted; a file that failed to read, parse or write
            // stays in the folder and is tried again on the next call.
            if (isSuccess) {
                FileUtil.deleteFile(item);
            } else {
                HwLog.w(TAG, "ignore because not file type");
            }
        }
    }

    /**
     * Reads one file, cuts it into vCard records, splits them into new and existing contacts and
     * writes both groups. It returns false on a null argument, an unreadable file or a
     * SyncAplicationException, and true otherwise, including when no record was found.
     */
    public static boolean processSingleVcard(Context ctx, File item, DataHelper dataHelper) {
        if (item == null || dataHelper == null) {
            return false;
        }

        Optional<String> contentStr = FileUtil.getStringFromFile(item);
        if (!contentStr.isPresent()) {
            return false;
        }

        String content = contentStr.get();

        List<Bean> beanList = new ArrayList<>(10);

        // VCARD须 以"BEGIN:VCARD"开始。
        int beginIdx = content.indexOf("BEGIN:VCARD");
        // The loop only runs while the text starts with the marker, so a file with anything before
        // its first BEGIN:VCARD yields no records. For "BEGIN:VCARD…BEGIN:VCARD…" the first pass
        // parses from the start and the search from index 13 finds the second marker. The
        // substring then moves that marker to index 0, and the second pass parses from there
        // before the next search returns -1.
        while (beginIdx == 0) {
            RawContactBean rawContact = ContactVcardParser.parseVcard(content);
            if (rawContact != null) {
                beanList.add(rawContact);
            }

            // Moves the search start past the current marker so indexOf finds the following one
            // rather than the same one.
            beginIdx += 13;
            int nextBeginIdx = content.indexOf("BEGIN:VCARD", beginIdx);
            if (nextBeginIdx == -1) {
                break;
            }
            content = content.substring(nextBeginIdx);
            beginIdx = content.indexOf("BEGIN:VCARD");
        }

        try {
            Optional<List<RawContactBean>> rawContactBeanList = convertList(beanList);
            if (!rawContactBeanList.isPresent()) {
                return false;
            }

            List<RawContactBean> insertBeanList = new ArrayList<>(10);
            List<RawContactBean> updateBeanList = new ArrayList<>(10);
            // Fills the two empty lists in place; an existing contact gets its local id set here,
            // which updateRawContact relies on.
            resolveContactList(ctx, rawContactBeanList.get(), insertBeanList, updateBeanList);

            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "insert list size: " + insertBeanList.size());
                HwLog.i(TAG, "update list size: " + updateBeanList.size());
            }

            // Inserts run before updates; an exception from either ends with false, and the file
            // is then kept.
            dataHelper.insertRawContacts(insertBeanList, false);
            dataHelper.updateRawContact(updateBeanList, null, false);
        } catch (SyncAplicationException e) {
            HwLog.e(TAG, "SyncApplication occur error");
            return false;
        }

        return true;
    }

    /**
     * Keeps only RawContactBean elements, in their original order. Null input gives an empty
     * Optional; any other input gives a present one, possibly holding an empty list.
     */
    public static Optional<List<RawContactBean>> convertList(List<Bean> beans) {
        if (beans == null) {
            return Optional.empty();
        }

        List<RawContactBean> result = new ArrayList<>(10);
        Iterator<Bean> itor = beans.iterator();
        while (itor.hasNext()) {
            Bean bean = itor.next();
            if (bean instanceof RawContactBean) {
                result.add((RawContactBean)bean);
            }
        }

        return Optional.of(result);
    }

    /**
     * Sorts beanList into insertBeanList and updateBeanList by matching each uid against the local
     * uid-to-id map; the output lists are appended to, not cleared.
     */
    public static void resolveContactList(Context ctx, List<RawContactBean> beanList,
    List<RawContactBean> insertBeanList, List<RawContactBean> updateBeanList) {
        if (beanList == null || insertBeanList == null || updateBeanList == null) {
            return;
        }

        // local map: uid -> raw contact id
        Map<String, String> uidMap = SqlHelper.getUidList(ctx);
        // With no local uids every record is new, so the map is not consulted per record.
        if (uidMap.size() == 0) {
            insertBeanList.addAll(beanList);
            return;
        }

        // if have same uid then update otherwise insert
        for (int index = 0; index < beanList.size(); ++index) {
            RawContactBean rawContact = beanList.get(index);
            String uid = rawContact.getUid();
            // A null uid always lands in the insert list; a matched uid copies the stored raw
            // contact id onto the bean so the update targets that row.
            if (uidMap.containsKey(uid) && uid != null) {
                rawContact.setId(uidMap.get(uid));
                updateBeanList.add(rawContact);
            } else {
                insertBeanList.add(rawContact);
            }
        }

    }

   /**
     * handleCsv
     *
     * @param csvFileName csvFileName
     * @return true: exist, false: notExist
     */
   public static boolean handleCsv(String csvFileName) {
        // Only checks that the named file exists in the cache directory; the file is neither read
        // nor changed.
        if (TextUtils.isEmpty(csvFileName)) {
            HwLog.w(TAG, "handleCsv invalid parameter");
            return false;
        }

        String path = FileUtil.buildCacheFileDir() + File.separator + csvFileName;
        File file = new File(path);
        if (!file.exists()) {
            HwLog.w(TAG, "FileNotFound");
            return false;
        }

        return true;
    }

   /**
     * delete rawcontact from csv file
     *
     * @param csvFileName csvFileName
     * @param dataHelper DataHelper
     */
   public static void deleteFromCsvFile(String csvFileName, DataHelper dataHelper) {
        // Expects the uids on the first line, separated by commas; later lines are ignored.
        if (TextUtils.isEmpty(csvFileName) || dataHelper == null) {
            HwLog.w(TAG, "deleteFromCsvFile invalid parameter");
            return;
        }

        String path = FileUtil.buildCacheFileDir() + File.separator + csvFileName;
        File file = new File(path);
        if (!file.exists()) {
            HwLog.w(TAG, "FileNotFound");
            return;
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
        "UTF-8"))) {
            String content = br.readLine();
            String[] ids = null;

            // A missing or blank first line leaves ids null and returns early, which also keeps
            // the file. For "u1,u2," the split gives [u1, u2], since String.split drops trailing
            // empty strings.
            if (content != null && !"".equals(content.trim())) {
                ids = content.split(",");
            }

            if (ids == null) {
                HwLog.w(TAG, "delete ids is null");
                return;
            }

            dataHelper.deleteRawContactsByUid(Arrays.asList(ids));
            // The file is deleted only after the delete call returns; any exception skips this,
            // leaving the file for another attempt.
            FileUtil.deleteFile(new File(path));
        } catch (FileNotFoundException e) {
            HwLog.e(TAG, "FileNotFound");
        } catch (UnsupportedEncodingException e) {
            HwLog.e(TAG, "UnsupportedEncoding");
        } catch (IOException e) {
            HwLog.e(TAG, "IO error");
        } catch (Exception e) {
            HwLog.e(TAG, "deleteFromCsvFile occur exception");
        }
    }
}
