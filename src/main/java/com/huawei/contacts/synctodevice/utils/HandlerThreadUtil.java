/*
 * Lazily created, process-wide singleton that runs posted Runnables one at a time, in post order,
 * on a single background HandlerThread. The thread and its Handler are created on the first
 * execute and torn down when a quit message is handled. Every instance method is synchronized, so
 * creating, posting and tearing down do not interleave.
 */
package com.huawei.contacts.synctodevice.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.contacts.sync.utils.HwLog;

public class HandlerThreadUtil {
    private static volatile HandlerThreadUtil instance;
    private final int QUIT_MESSAGE = 1;
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private HandlerThreadUtil() {
    }

    /**
     * Double-checked locking; the volatile field makes other threads see a fully constructed
     * instance.
     */
    public static HandlerThreadUtil getInstance() {
        if (instance == null) {
            synchronized (HandlerThreadUtil.class) {
                if (instance == null) {
                    instance = new HandlerThreadUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Teardown nulls both fields, so an execute after a quit starts a fresh thread and Handler.
     */
    public synchronized void execute(Runnable runnable) {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("HandlerThreadUtil");
            mHandlerThread.start();
        }

        if (mHandler == null) {
            mHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        HwLog.e("HandlerThreadUtil", "handler msg is null");
                        return;
                    }
                    super.handleMessage(msg);
                    // The quit message is queued behind runnables posted earlier, so those run
                    // first. Anything posted after it keeps the thread until its own quit message.
                    if (msg.what == QUIT_MESSAGE) {
                        quitHandlerThread();
                    }
                }
            };
        }

        mHandler.post(runnable);
    }

    /**
     * Does nothing before the first execute or after teardown, because no Handler exists then.
     */
    public synchronized void sendQuitMessage() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(QUIT_MESSAGE);
        }
    }

    /**
     * Called on the background thread from handleMessage. A non-idle queue means other work is
     * pending, so teardown is skipped. Otherwise leftover callbacks are dropped, the looper stops
     * through quitSafely, and the nulled fields let the next execute rebuild both.
     */
    private synchronized void quitHandlerThread() {
        if (mHandlerThread != null && !mHandlerThread.getLooper().getQueue().isIdle()) {
            return;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }
}
