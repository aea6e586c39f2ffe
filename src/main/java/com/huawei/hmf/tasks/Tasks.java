package com.huawei.hmf.tasks;

import com.huawei.hmf.tasks.a.i;

import java.util.concurrent.Callable;

/**
 * Runs a callable on the shared background executor and completes the returned task with its
 * result or its failure.
 */
public final class Tasks {
    public static <TResult> Task<TResult> callInBackground(Callable<TResult> callable) {
        i<TResult> task = new i<TResult>();
        TaskExecutors.background().execute(() -> {
            try {
                task.a(callable.call());
            } catch (Exception e) {
                task.a(e);
            }
        });
        return task;
    }
}
