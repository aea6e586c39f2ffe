/*
 * Wraps org.json reads and writes with defaults and logging. It also converts unstructured contact
 * data, meaning photo and card entries, between a {"data":[...]} document and Java objects.
 * parseUnStructJson groups the entries of such text by mimetype and reports a malformed document
 * as a SyncAplicationException carrying one of two codes. buildUnStructDataJson produces the same
 * shape from a RawContactBean, with RecycleSqlHelper adding the entries.
 */
package com.huawei.contacts.sync.utils;

import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.rawcontact.RawContactBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    private static final String TAG = "JSONHelper";
    private static final int ERROR_CREATE_JSON = 200682;
    private static final int ERROR_DATA_NOT_ARRAY = 200692;

    /**
     * Returns "" when the key is absent or the read fails, so an absent key and an empty string
     * look the same to the caller. The typed getters below follow the same pattern with a default
     * supplied by the caller.
     */
    public static String getStringFromJson(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                HwLog.e(TAG, "[getStringFromJson] JSON occur error");
            }
        }
        return "";
    }

    public static int getIntFromJson(JSONObject jsonObject, String key, int defaultValue) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                HwLog.e(TAG, "[getIntFromJson] JSON occur error");
            }
        }
        return defaultValue;
    }

    public static boolean getBooleanFromJson(JSONObject jsonObject, String key, boolean defaultValue) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException e) {
                HwLog.e(TAG, "[getBooleanFromJson] JSON occur error");
            }
        }
        return defaultValue;
    }

    public static long getLongFromJson(JSONObject jsonObject, String key, long defaultValue) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getLong(key);
            } catch (JSONException e) {
                HwLog.e(TAG, "[getLongFromJson] JSON occur error");
            }
        }
        return defaultValue;
    }

    /**
     * A null value is skipped, which leaves the key absent instead of storing JSON null.
     */
    public static void putStringToJson(JSONObject jsonObject, String key, String value) {
        if (value != null) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                HwLog.e(TAG, "[putStringToJson] JSON occur error");
            }
        }
    }

    /**
     * Null or empty text gives an empty map with no exception. The nested try blocks keep the two
     * failures apart. The outer catch handles text that is not a JSON object (ERROR_CREATE_JSON).
     * The inner catch handles a missing or non-array "data" member (ERROR_DATA_NOT_ARRAY).
     */
    public static Map<String, List<ContactUnStructData>> parseUnStructJson(String json) throws SyncAplicationException {
        if (StringUtil.isNullOrEmpty(json)) {
            return new HashMap<>(0);
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray == null || jsonArray.length() == 0) {
                    HwLog.w(TAG, "[parseUnStructJson] array is null.");
                    return new HashMap<>(0);
                }
                Map<String, List<ContactUnStructData>> dataMap = new HashMap<>(10);
                List<ContactUnStructData> dataList = new ArrayList<>(10);
                int length = jsonArray.length();
                // Entries that are not objects, or that have no mimetype, are skipped rather than
                // treated as fatal. The rest are grouped in array order, so mimetypes A, B, A give
                // A with two entries and B with one.
                for (int i = 0; i < length; i++) {
                    JSONObject item;
                    try {
                        item = jsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        HwLog.e(TAG, "[parseUnStructJson] no json in data.");
                        continue;
                    }
                    String mimeType = getStringFromJson(item, "mimetype");
                    if (!TextUtils.isEmpty(mimeType)) {
                        ContactUnStructData contactUnStructData = new ContactUnStructData(mimeType, getStringFromJson(item, "data10"), getStringFromJson(item, "data14"), getStringFromJson(item, "data15"));
                        // A mimetype already seen reuses its list so entries accumulate, and the
                        // later put then stores that same list again.
                        if (dataMap.containsKey(mimeType)) {
                            dataList = dataMap.get(mimeType);
                        } else {
                            dataList = new ArrayList<>(10);
                        }
                        dataList.add(contactUnStructData);
                        dataMap.put(mimeType, dataList);
                    }
                }
                return dataMap;
            } catch (JSONException e) {
                HwLog.e(TAG, "[parseUnStructJson] data is not array.");
                throw new SyncAplicationException(ERROR_DATA_NOT_ARRAY, "JSONHelper parseUnStructJson, data is not array.");
            }
        } catch (JSONException e) {
            HwLog.e(TAG, "[parseUnStructJson] can not create json.");
            throw new SyncAplicationException(ERROR_CREATE_JSON, "JSONHelper parseUnStructJson, can not create json.");
        }
    }

    /**
     * Returns true as soon as any entry has a non-null data14. A null or empty list gives false.
     */
    public static boolean hasUnStructDataFile(List<ContactUnStructData> list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        for (ContactUnStructData data : list) {
            if (data.getData14() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The array is put into the object before it is filled, and the object keeps that same array,
     * so entries added by RecycleSqlHelper appear in the output. A photo entry is added when photo
     * data or a photo file name is set, and a card entry when a card file name is set. Returns
     * null when nothing was added or a put fails.
     */
    public static String buildUnStructDataJson(RawContactBean rawContactBean) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("data", jsonArray);
            if (!(rawContactBean.getPhoto() == null && rawContactBean.getPhotoFileName() == null)) {
                RecycleSqlHelper.addPhotoOperation(jsonArray, rawContactBean);
            }
            if (rawContactBean.getCardFileName() != null) {
                RecycleSqlHelper.addCamCardOperation(jsonArray, rawContactBean);
            }
            return jsonArray.length() > 0 ? jsonObject.toString() : null;
        } catch (JSONException e) {
            HwLog.e(TAG, "[buildUnStructDataJson] put object failed");
            return null;
        }
    }
}
