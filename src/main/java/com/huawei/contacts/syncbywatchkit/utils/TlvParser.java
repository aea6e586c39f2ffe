/*
 * Decodes TLV byte payloads into plain values. Each public method parses the bytes into a chain of
 * top-level items, walks the chain through getBrother, and reads only the tags it knows. Other
 * tags are skipped, and a repeated tag keeps its last value. Null input gives a neutral result: an
 * empty Optional, -1, an empty map, false or a default switcher.
 */
package com.huawei.contacts.syncbywatchkit.utils;

import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.tlv.TlvItem;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class TlvParser {
    /**
     * parseParamResponse returns the file id, and parseGetPermission returns true, only when the
     * error code equals this value. A missing error item leaves 0 and counts as failure.
     */
    private static final int SET_RESULT_ERROR = 100000;

    private static final int TAG_ERROR_CODE = 0x7F;
    private static final int TAG_FILE_ID = 0x01;
    private static final int TAG_CONTACT_VCARD = 0x02;
    private static final int TAG_CONTACTS_CONFIG = 0x03;


    /**
     * parse DispatchFile
     *
     * @param value value
     * @return Optional<PhoneDispatchFile>
     */
    public static Optional<PhoneDispatchFile> parseDispFile(byte[] value) {
        if (value == null) {
            return Optional.empty();
        }
        TlvItem topTlv = TlvItem.parse(value).get();
        // Missing items keep these defaults, so a payload without tag 0x01 yields a null file
        // name, and a missing size or type yields 0.
        byte[] fileNameBytes = null;
        String fileName = null;
        int fileSize = 0;
        int fileType = 0;
        while (topTlv != null) {
            switch (topTlv.getTag()) {
                case 0x01:
                    fileNameBytes = topTlv.itemValueWithTag((byte) 0x01);
                    break;
                case 0x02:
                    fileSize = topTlv.itemUint32Value();
                    break;
                case 0x03:
                    fileType = topTlv.itemUint8Value();
                    break;
                default:
                    break;
            }
            topTlv = topTlv.getBrother();
        }

        try {
            if (fileNameBytes != null) {
                fileName = new String(fileNameBytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            HwLog.e("TlvParser", "fileName get fail");
        }

        return Optional.of(
                new PhoneDispatchFile(fileName, fileSize, (byte)fileType));
    }

    /**
     * parse ParamResponse
     * @param value value
     * @return byte
     */
    public static byte parseParamResponse(byte[] value) {
        if (value == null) {
            // -1 is returned both for null input and for an error code other than
            // SET_RESULT_ERROR, so callers cannot tell these cases apart.
            return - 1;
        }
        TlvItem topTlv = TlvItem.parse(value).get();
        int errorCode = 0;
        byte fileId = 0;
        while (topTlv != null) {
            switch (topTlv.getTag()) {
                case TAG_ERROR_CODE:
                    errorCode = topTlv.itemUint32Value();
                    break;
                case TAG_FILE_ID:
                    fileId = topTlv.itemUint8Value();
                    break;
                default:
                    break;
            }
            // Logged after every item, including unknown tags, so the values shown are the running
            // state rather than the item just read.
            if (HwLog.IS_HWFLOW) {
                HwLog.i("TlvParser", "errorCode = " + errorCode + ", fileId = " + fileId);
            }
            topTlv = topTlv.getBrother();
        }
        if (errorCode != SET_RESULT_ERROR) {
            return -1;
        }
        return fileId;
    }

    /**
     * parse ConfigData
     * @param value value
     */
    public static Map<Integer, String> parseConfigData(byte[] value) {
        // Tags 2, 3 and 1 each map to their value decoded as UTF-8. For example, an item with tag
        // 0x03 and the bytes of "abc" gives the entry 3 -> "abc".
        Map<Integer, String> resultMap = new HashMap<Integer, String>(16);
        if (value == null) {
            return resultMap;
        }
        TlvItem topTlv = TlvItem.parse(value).get();
        while (topTlv != null) {
            int tag = topTlv.getTag();
            switch (tag) {
                case TAG_CONTACT_VCARD:
                    parseTlvValue(resultMap, topTlv.itemValue(), tag);
                    break;
                case TAG_CONTACTS_CONFIG:
                    parseTlvValue(resultMap, topTlv.itemValue(), tag);
                    break;
                case TAG_FILE_ID:
                    parseTlvValue(resultMap, topTlv.itemValue(), tag);
                    break;
                default:
                    break;
            }
            topTlv = topTlv.getBrother();
        }
        return resultMap;
    }

    private static void parseTlvValue(Map<Integer, String> resultMap, byte[] messageData, int tag) {
        String messageBody;
        // Empty or missing values add no entry, so callers see an absent key rather than an empty
        // string.
        if (messageData == null || messageData.length == 0) {
            return;
        }
        try {
            messageBody = new String(messageData, "utf-8");
            resultMap.put(tag, messageBody);
        } catch (UnsupportedEncodingException e) {
            HwLog.e("TlvParser", "parseConfigData error");
        }
    }

    /**
     * parse get permission error code
     *
     * @param value value
     */
    public static boolean parseGetPermission(byte[] value) {
        if (value == null) {
            return false;
        }
        TlvItem topTlv = TlvItem.parse(value).get();
        int errorCode = 0;
        while (topTlv != null) {
            switch (topTlv.getTag()) {
                case TAG_ERROR_CODE:
                    errorCode = topTlv.itemUint32Value();
                    break;
                default:
                    break;
            }
            topTlv = topTlv.getBrother();
        }
        // Uses the same success rule as parseParamResponse: true only for an error code of exactly
        // SET_RESULT_ERROR.
        if (errorCode != SET_RESULT_ERROR) {
            return false;
        }
        return true;
    }

    /**
     * parse ContactsSyncSwitch
     *
     * @param content content
     * @return SyncSwitcher
     */
    public static SyncSwitcher parseContactsSyncSwitch(byte[] content) {
        if (content == null) {
            // Null content gives the default switcher, with type 0 and status 0.
            return SyncSwitcher.getDefaultInstance();
        }

        TlvItem topTlv = TlvItem.parse(content).get();
        // These defaults survive missing items, so a payload without tag 0x01 gives type 0 and
        // isContactsSyncSwitch returns false.
        int type = 0;
        byte status = 0;
        while (topTlv != null) {
            switch (topTlv.getTag()) {
                case 0x01:
                    type = topTlv.itemUint32Value();
                    break;
                case 0x02:
                    status = topTlv.itemUint8Value();
                    break;
                default:
                    break;
            }
            topTlv = topTlv.getBrother();
        }
        SyncSwitcher syncSwitcher = new SyncSwitcher();
        syncSwitcher.setType(type);
        syncSwitcher.setStatus(status);
        return syncSwitcher;
    }
}
