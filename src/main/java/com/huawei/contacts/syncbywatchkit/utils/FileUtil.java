/*
 * File-system helpers for received contact data, built around a fixed cache directory under the
 * app's data path and its unzipdir subfolder. unZipAndSave extracts a zip from that directory into
 * unzipdir, flattening paths, and parseZipEntry copies each entry. getStringFromFile reads an
 * extracted file back as UTF-8 text, and deleteFile removes files or whole directory trees.
 * clearOldStashedVcardFiles and needHandleReceivedVcardFiles both inspect unzipdir: the first
 * wipes leftovers, the second decides whether anything is waiting to be imported.
 */
package com.huawei.contacts.syncbywatchkit.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.contacts.sync.utils.HwLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * File Utils
 *
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * save file
     *
     * @param ctx ctx
     * @param writeBuffArray fileData
     * @param fileName fileName
     */
    public static void saveFileByBytes(Context ctx, byte[] writeBuffArray, String fileName) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // MODE_APPEND adds to an existing file of that name in the app's private files folder
            // instead of replacing it, so repeated calls build one file from several chunks.
            fos = ctx.openFileOutput(fileName, Context.MODE_APPEND);
            bos = new BufferedOutputStream(fos);
            bos.write(writeBuffArray);
        } catch (IOException e) {
            HwLog.e(TAG, "write IOException");
        } finally {
            // The buffered stream is closed first so its buffer is flushed into fos before fos is
            // closed.
            if (bos != null) {
                try {
                    bos.close();
                } catch(IOException e) {
                    HwLog.e(TAG, "close IOException");
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch(IOException e) {
                    HwLog.e(TAG, "close IOException");
                }
            }
        }
    }

    /**
     * unzip and save file
     *
     * @param fileName fileName
     * @return true: success, false: fail
     */
    public static boolean unZipAndSave(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        // Paths are fixed strings, not taken from a Context; the zip must already sit in the files
        // folder.
        final String directoryPath = "/data/data/com.huawei.contacts.sync" + File.separator + "files" + File.separator + "unzipdir";
        String zipPath = "/data/data/com.huawei.contacts.sync" + File.separator + "files" + File.separator + fileName;
        File file = new File(directoryPath);
        if (!file.exists()) {
            // mkdir creates only the last folder, so this fails if the files folder itself does
            // not exist yet.
            if (!file.mkdir()) {
                HwLog.e(TAG, "unZipAndSave init dir fail");
                return false;
            }
        }
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    // 子目录
                    continue;
                }
                // 文件
                if (entryName.contains("/")) {
                    String[] entryNameArr = entryName.split("/");
                    // A name such as "/" splits into fewer than two parts and is skipped.
                    if (entryNameArr.length < 2) {
                        continue;
                    }

                    entryName = entryNameArr[entryNameArr.length - 1];
                }

                boolean parseRes = parseZipEntry(directoryPath, entryName, zipFile, entry);

                // The first failed entry stops the loop and returns false; entries already written
                // stay in unzipdir.
                if (!parseRes) {
                    return false;
                }
            }
        } catch (IOException e) {
            HwLog.e(TAG, "unZipAndSave exception");
            return false;
        }
        return true;
    }

    /**
     * delete file
     *
     * @param file will be delete file
     * @return true: success, false: fail
     */
    public static boolean deleteFile(final File file) {
        // A null or missing file counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }

        if (file.isFile()) {
            return file.delete();
        } else {
            File[] files = file.listFiles();
            // For a directory, a null or empty listing skips straight to deleting the directory
            // itself.
            if (files == null || files.length == 0) {
                HwLog.w(TAG, "deleteFile() directory is empty");
                return file.delete();
            }
            for (File singleFile : files) {
                if (singleFile == null || !singleFile.exists()) {
                    continue;
                }
                if (singleFile.isFile()) {
                    boolean deleteRet = singleFile.delete();
                    if (!deleteRet) {
                        HwLog.e(TAG, "Filed delete file. false");
                    }
                } else if (singleFile.isDirectory()) {
                    // Failures inside the tree are only logged. The return value reflects only
                    // whether the top directory could be deleted, which fails if anything in it
                    // survived.
                    deleteFile(singleFile);
                } else {
                    HwLog.w(TAG, "deleteFile() failed because of unknown file type");
                }
            }
            return file.delete();
        }
    }

    /**
     * get cache directory
     *
     * @return cache directory
     */
    public static String buildCacheFileDir() {
        // Fixed path, not derived from a Context; every reader and writer of the cache in this
        // document builds on it.
        return "/data/data/com.huawei.contacts.sync" + File.separator + "files";
    }

    /**
     * Builds the same files folder from the context's data directory for labelling; a null context
     * falls back to the fixed path.
     */
    public static String buildCacheFileDirForLabel(Context ctx) {
        if (null == ctx) {
            return buildCacheFileDir();
        }
        return ctx.getDataDir() + File.separator + "files";
    }

    /**
     * read file content as string
     *
     * @param file contacts file
     * @return file content
     */
    public static Optional<String> getStringFromFile(File file){
        if (file == null) {
            return Optional.empty();
        }
        try(FileInputStream fis = new FileInputStream(file)){
            try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
                int nRead = 0;
                byte[] potocolBufs = new byte[1024];
                // Reads in 1024-byte chunks while read returns a positive count, then decodes the
                // whole buffer as UTF-8 at once, so multi-byte characters split across chunks
                // still decode correctly.
                while((nRead = fis.read(potocolBufs, 0, potocolBufs.length)) >0){
                    baos.write(potocolBufs, 0, nRead);
                }
                return Optional.of(new String(baos.toByteArray(), "UTF-8"));
            }
        }
        catch(IOException e) {
            HwLog.e(TAG, "getStringFromFile IOException");
            return Optional.empty();
        }
    }

    /**
     * Copies one entry's bytes into directoryPath/entryName, replacing any existing file of that
     * name; returns false on any I/O error.
     */
    private static boolean parseZipEntry(String directoryPath, String entryName, ZipFile zipFile, ZipArchiveEntry entry) {
        byte[] buf = new byte[1024];
        File writeFile = new File(directoryPath + File.separator + entryName);
        try (FileOutputStream fos = new FileOutputStream(writeFile);
             InputStream is = zipFile.getInputStream(entry)) {
            int len = is.read(buf);
            while (len != -1) {
                fos.write(buf, 0, len);
                len = is.read(buf);
            }
        } catch (IOException e) {
            HwLog.e(TAG, "parseZipEntry error");
            return false;
        }

        return true;
    }

     /**
     * clearOldStashedVcardFiles
     */
    public static void clearOldStashedVcardFiles() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "clear old vCard files enter.");
        }
        String cacheFileDir = buildCacheFileDir() + File.separator + "unzipdir";
        File cacheFiles = new File(cacheFileDir);
        File[] files = cacheFiles.listFiles();

        // deleteFile removes unzipdir itself along with its contents; unZipAndSave recreates it on
        // its next run.
        if (files != null && files.length != 0) {
            // 文件夹中有previous files需要删除
            deleteFile(cacheFiles);
        } else {
            HwLog.i(TAG, "directory is empty, no need to clear vCard files.");
        }

        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "clear old vCard files finish.");
        }
    }

    /**
     * needHandleReceivedVcardFiles
     *
     * @return true: need to handle, false: should do nothing
     */
    public static boolean needHandleReceivedVcardFiles() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "need Handle Received vCard Files enter.");
        }
        String cacheFileDir = buildCacheFileDir() + File.separator + "unzipdir";
        File cacheFiles = new File(cacheFileDir);
        File[] files = cacheFiles.listFiles();
        // A missing unzipdir makes listFiles return null and counts as nothing to handle.
        if (files == null || files.length == 0) {
            HwLog.w(TAG, "directory is empty");
            return false;
        } else {
            HwLog.i(TAG, "directory is not empty");
            return true;
        }
    }

}
