/*
 * Stand-in for the cloud sync SDK's checked exception (spelled as the SDK spells it): a result code and a
 * message; the code ends the data type's pass as its result.
 */
package com.huawei.android.hicloud.sync.exception;

public class SyncAplicationException extends Exception {
    private final int mErrCode;

    public SyncAplicationException(int errCode) {
        this(errCode, "error " + errCode);
    }

    public SyncAplicationException(int errCode, String msg) {
        super(msg);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
