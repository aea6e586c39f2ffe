package com.huawei.hmf.tasks.a;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors TaskExecutors shares: one background thread, so tasks run in the order they were
 * given (frames sent one task each keep their order), and the main thread.
 */
public final class ExecutorFactory {
    public static ExecutorService newBackgroundExecutor() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TaskExecutors-background");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static Executor newUiThreadExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
