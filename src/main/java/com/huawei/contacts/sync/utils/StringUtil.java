package com.huawei.contacts.sync.utils;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.huawei.contacts.syncbywatchkit.tlv.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Null-safe equality.
     */
    public static boolean isEqualString(String first, String second) {
        return TextUtils.equals(first, second);
    }

    /**
     * Plain join with no quoting; null gives "".
     */
    public static String arrayToString(List<String> values, String separator) {
        return values == null ? "" : TextUtils.join(separator, values);
    }

    public static String arrayToString(String[] values, String separator) {
        return values == null ? "" : TextUtils.join(separator, values);
    }

    /**
     * Each id SQL-quoted and escaped, for an IN (...) list over text or integer columns (SQLite
     * compares '3' equal to an integer 3). Null ids are left out.
     */
    public static String arrayToStringForId(List<String> ids, String separator) {
        if (ids == null) {
            return "";
        }
        List<String> quoted = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (id != null) {
                quoted.add(DatabaseUtils.sqlEscapeString(id));
            }
        }
        return TextUtils.join(separator, quoted);
    }

    public static String arrayToStringForId(String[] ids, String separator) {
        return ids == null ? "" : arrayToStringForId(Arrays.asList(ids), separator);
    }

    /**
     * Long ids joined with "," for an IN (...) list.
     */
    public static StringBuilder getSqlArrayStringBuilder(List<Long> ids) {
        StringBuilder builder = new StringBuilder();
        if (ids == null) {
            return builder;
        }
        for (Long id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder;
    }

    /**
     * True when null, empty, or every entry is null or "".
     */
    public static boolean isFieldEmpty(String[] fields) {
        if (fields == null) {
            return true;
        }
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A copy of at least length entries, where missing and null entries are "".
     */
    public static String[] expendArray(String[] fields, int length) {
        int size = fields == null ? length : Math.max(fields.length, length);
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = fields != null && i < fields.length && fields[i] != null ? fields[i] : "";
        }
        return result;
    }

    public static String[] trimArray(String[] values) {
        if (values == null) {
            return new String[0];
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? null : values[i].trim();
        }
        return result;
    }

    /**
     * The ids of all that are not in excluded, in their order.
     */
    public static List<String> excludeRawContactIds(List<String> all, List<String> excluded) {
        List<String> result = new ArrayList<>();
        if (all == null) {
            return result;
        }
        for (String id : all) {
            if (excluded == null || !excluded.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Bytes as uppercase hex text.
     */
    public static String getHash(byte[] bytes) {
        return HexUtil.byteToHex(bytes);
    }

    /**
     * Hex of UTF-8 bytes back to text; null or "" gives "".
     */
    public static String hexDecode(String hex) {
        return new String(HexUtil.hexToBytes(hex), StandardCharsets.UTF_8);
    }

    /**
     * The sync tags of each bean, no contact content.
     */
    public static String beanToStringForLog(List<? extends Bean> beans) {
        if (beans == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("size=").append(beans.size());
        for (Bean bean : beans) {
            builder.append(" [id=").append(bean.getId()).append(", uid=").append(bean.getUid())
                    .append(", guid=").append(bean.getGuid()).append(", dirty=")
                    .append(bean.getDirty()).append(", state=").append(bean.getBeanState())
                    .append(']');
        }
        return builder.toString();
    }

    public static String syncDataToStringForLog(List<?> syncDatas) {
        return sizeForLog(syncDatas);
    }

    public static String unStructDataToStringForLog(List<?> unstructDatas) {
        return sizeForLog(unstructDatas);
    }

    public static String updateResultToStringForLog(List<?> updateResults) {
        return sizeForLog(updateResults);
    }

    public static String queryResultToStringForLog(List<?> queryResults) {
        return sizeForLog(queryResults);
    }

    public static String localIdToStringForLog(List<?> localIds) {
        return sizeForLog(localIds);
    }

    public static String simpleDataToStringForLog(List<?> simpleDatas) {
        return sizeForLog(simpleDatas);
    }

    public static String mapToString(Map<String, Integer> map) {
        return String.valueOf(map);
    }

    /**
     * Only the count: cloud records carry contact content that does not belong in a log.
     */
    private static String sizeForLog(List<?> list) {
        return list == null ? "null" : "size=" + list.size();
    }
}
