/*
 * Numeric result codes shared with the remote service, each paired with a message string equal to
 * its constant name. A static map built once when the class loads lets getKvStoreErrorCode turn a
 * raw int back into a constant, with UNKNOWN_ERROR for any number that has no constant.
 * KvStoreException and KvManagerImpl use this lookup to convert the int codes returned by binder
 * calls into exceptions.
 */
package com.huawei.distributed.data.kvstore.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * kvstore error code which the method may throw RuntimeException
 */
public enum KvStoreErrorCode {
    /**
     * 0 is the only value the callers treat as success; mappingErrorCode throws for any other
     * number.
     */
    SUCCESS(0, "SUCCESS"),
    SERVER_UNAVAILABLE(1, "SERVER_UNAVAILABLE"),
    IPC_ERROR(2, "IPC_ERROR"),
    PERMISSION_DENIED(3, "PERMISSION_DENIED"),
    INVALID_ARGUMENT(4, "INVALID_ARGUMENT"),
    UTF_8_NOT_SUPPORT(5, "UTF_8_NOT_SUPPORT"),
    STORE_NOT_FOUND(6, "STORE_NOT_FOUND"),
    STORE_NOT_OPEN(7, "STORE_NOT_OPEN"),
    STORE_ALREADY_SUBSCRIBE(8, "STORE_ALREADY_SUBSCRIBE"),
    STORE_NOT_SUBSCRIBE(9, "STORE_NOT_SUBSCRIBE"),
    KEY_NOT_FOUND(10, "KEY_NOT_FOUND"),
    NETWORK_ERROR(11, "NETWORK_ERROR"),
    NO_DEVICE_CONNECTED(12, "NO_DEVICE_CONNECTED"),
    DB_ERROR(13, "DB_ERROR"),
    ENCRYPTION_ERROR(14, "ENCRYPTION_ERROR"),
    DATA_TOO_LARGE(15, "DATA_TOO_LARGE"),
    DEVICE_NOT_FOUND(16, "DEVICE_NOT_FOUND"),
    TIME_OUT(17, "TIME_OUT"),
    DB_BUSY(18, "DB_BUSY"),
    DB_CORRUPTED(19, "DB_CORRUPTED"),
    INVALID_VALUE_TYPE(20, "INVALID_VALUE_TYPE"),
    /**
     * The numbers jump from 20 to 33 and then to 100, so a code such as 25 from the service has no
     * constant and resolves to UNKNOWN_ERROR.
     */
    SECURITY_LEVEL_ERROR(33, "SECURITY_LEVEL_ERROR"),
    UNKNOWN_ERROR(100, "UNKNOWN_ERROR");

    private int errorCode;

    private String errorMsg;

    KvStoreErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * This field is declared before the static block because static initializers run in textual
     * order, so the map already exists when the loop fills it.
     */
    private static final Map<Integer, KvStoreErrorCode> TYPES_BY_VALUE = new HashMap<>();

    static {
        for (KvStoreErrorCode resultCode : KvStoreErrorCode.values()) {
            TYPES_BY_VALUE.put(resultCode.errorCode, resultCode);
        }
    }

    /**
     * get KvStore ErrorCode
     *
     * @param errorCode error code int
     * @return KvStoreErrorCode
     */
    public static KvStoreErrorCode getKvStoreErrorCode(final int errorCode) {
        // For example, 13 maps to DB_ERROR, while -1 or 21 are absent from the map and return
        // UNKNOWN_ERROR instead of null.
        KvStoreErrorCode result = TYPES_BY_VALUE.get(errorCode);
        if (Objects.isNull(result)) {
            return UNKNOWN_ERROR;
        } else {
            return result;
        }
    }
}
