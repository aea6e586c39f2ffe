/*
 * Wraps an Android Handler and passes runnables to it. A null handler fails at construction with
 * NullPointerException, and post drops the boolean that Handler.post returns.
 */
package com.huawei.contacts.syncbywatchkit.transfer;

import android.os.Handler;

import java.util.Objects;

public final class WatchKitSimpleHandler implements SimpleHandler {
    private final Handler mHandler;

    public WatchKitSimpleHandler(Handler simpleHandler) {
        this.mHandler = Objects.requireNonNull(simpleHandler);
    }

    public void post(Runnable runnable) {
        this.mHandler.post(runnable);
    }
}
