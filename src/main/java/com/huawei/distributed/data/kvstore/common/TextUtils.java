package com.huawei.distributed.data.kvstore.common;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Argument checks of the kv store client. A failed assert throws KvStoreException with
 * INVALID_ARGUMENT before any call reaches the service.
 */
public class TextUtils {
    private static final Pattern STORE_ID_PATTERN = Pattern.compile("[A-Za-z0-9_]{1,128}");

    private static final int MAX_KEY_BYTES = 1024;

    /**
     * the service keeps a device's keys under its device id, which takes part of the length
     */
    private static final int MAX_DEVICE_KEY_BYTES = 896;

    private TextUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * @return false for null, else whether the string has at most length characters
     */
    public static boolean lenLessEqualThan(String text, int length) {
        return text != null && text.length() <= length;
    }

    public static void assertStoreId(String storeId) throws KvStoreException {
        if (storeId == null || !STORE_ID_PATTERN.matcher(storeId).matches()) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "invalid store id");
        }
    }

    public static void assertKey(String key) throws KvStoreException {
        assertKey(key, false, MAX_KEY_BYTES);
    }

    public static void assertKeyMayEmpty(String key) throws KvStoreException {
        assertKey(key, true, MAX_KEY_BYTES);
    }

    public static void assertDeviceKey(String key) throws KvStoreException {
        assertKey(key, false, MAX_DEVICE_KEY_BYTES);
    }

    public static void assertDeviceKeyMayEmpty(String key) throws KvStoreException {
        assertKey(key, true, MAX_DEVICE_KEY_BYTES);
    }

    private static void assertKey(String key, boolean mayEmpty, int maxBytes) throws KvStoreException {
        if (key == null || (!mayEmpty && key.isEmpty()) || key.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "invalid key");
        }
    }
}
