/*
 * Holds process-wide executors, built once when the class loads: a background pool from
 * ExecutorFactory, one that runs tasks on the calling thread, and a UI-thread one. Only the
 * background pool is reachable, through background().
 */
package com.huawei.hmf.tasks;

import com.huawei.hmf.tasks.a.ExecutorFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TaskExecutors {
    private static final TaskExecutors INSTANCE = new TaskExecutors();
    private final ExecutorService mBackground;
    @SuppressWarnings("unused")
    private final Executor mImmediate;
    @SuppressWarnings("unused")
    private final Executor mUiThread;

    private TaskExecutors() {
        this.mBackground = ExecutorFactory.newBackgroundExecutor();
        this.mImmediate = new ImmediateExecutor();
        this.mUiThread = ExecutorFactory.newUiThreadExecutor();
    }

    static ExecutorService background() {
        return INSTANCE.mBackground;
    }

    static final class ImmediateExecutor implements Executor {
        public final void execute(Runnable runnable) {
            // Runs on the caller's thread, so exceptions reach the caller of execute.
            runnable.run();
        }
    }
}
