/*
 * Unchecked exception that carries a KvStoreErrorCode with an optional message and cause. The code
 * can travel through an UnsupportedOperationException message of the form
 * "KvStoreErrorCode:<number>": throwUnsupportedOperationException writes that form, and the
 * matching constructor reads it back. The static mappingErrorCode turns an int result from a
 * binder call into a thrown exception, unless that result is SUCCESS.
 */
package com.huawei.distributed.data.kvstore.common;

import com.huawei.distributed.data.utils.log.RSLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * kvstore exception
 */
public class KvStoreException extends RuntimeException {
    /**
     * BINDER_EXCEPTION_PREFIX
     */
    public static final String BINDER_EXCEPTION_PREFIX = "KvStoreErrorCode:";

    private static final long serialVersionUID = 7886655667971879440L;

    private static final String TAG = "KvStoreException";

    /**
     * Set by every constructor; it is not final, so the parsing constructor can assign it in its
     * separate branches.
     */
    private KvStoreErrorCode kvStoreErrorCode;

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode) {
        super();
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode, String message) {
        super(message);
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    public KvStoreException(KvStoreErrorCode statusCode, Throwable cause) {
        super(cause);
        this.kvStoreErrorCode = statusCode;
    }

    /**
     * KvStore Exception
     *
     * @param exception Unsupported Operation Exception
     */
    public KvStoreException(UnsupportedOperationException exception) {
        // A null message is treated as empty, so it falls into the no-match branch and yields
        // UNKNOWN_ERROR.
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        // The pattern is anchored at the start and takes one to three digits after the prefix.
        // "KvStoreErrorCode:13 busy" gives 13 (DB_ERROR), while "KvStoreErrorCode:1234" matches
        // only "123", which is not a known code and so gives UNKNOWN_ERROR.
        Pattern pt = Pattern.compile("^" + BINDER_EXCEPTION_PREFIX + "\\d{1,3}");
        Matcher m = pt.matcher(message);
        if (m.find()) {
            try {
                // The digits follow the prefix, so removing the prefix's length from the matched
                // text leaves just the number to parse.
                kvStoreErrorCode = KvStoreErrorCode.getKvStoreErrorCode(
                    Integer.parseInt(m.group(0).substring(BINDER_EXCEPTION_PREFIX.length())));
            } catch (NumberFormatException e) {
                kvStoreErrorCode = KvStoreErrorCode.UNKNOWN_ERROR;
                RSLog.e(TAG, BINDER_EXCEPTION_PREFIX + "number format is not right.");
            }
        } else {
            kvStoreErrorCode = KvStoreErrorCode.UNKNOWN_ERROR;
        }
    }

    /**
     * throw Unsupported Operation Exception
     */
    public void throwUnsupportedOperationException() {
        // This is the inverse of the parsing constructor: DB_ERROR produces "KvStoreErrorCode:13",
        // which that constructor maps back to DB_ERROR.
        throw new UnsupportedOperationException(BINDER_EXCEPTION_PREFIX + kvStoreErrorCode.getErrorCode());
    }

    public KvStoreErrorCode getKvStoreErrorCode() {
        return kvStoreErrorCode;
    }

    /**
     * Returns normally only for 0. For example, 6 throws STORE_NOT_FOUND with the given message,
     * and 42 throws UNKNOWN_ERROR.
     */
    public static void mappingErrorCode(int errorCode, String message) {
        if (errorCode != KvStoreErrorCode.SUCCESS.getErrorCode()) {
            KvStoreErrorCode kvStoreErrorCode = KvStoreErrorCode.getKvStoreErrorCode(errorCode);
            throw new KvStoreException(kvStoreErrorCode, message);
        }
    }
}
