package com.huawei.hmf.tasks;

import com.huawei.hmf.tasks.a.TaskImpl;

import java.util.concurrent.Callable;

/**
 * Runs a callable on the shared background executor and completes the returned task with its
 * result or its failure.
 */
public final class Tasks {
    public static <TResult> Task<TResult> callInBackground(Callable<TResult> callable) {
        TaskImpl<TResult> task = new TaskImpl<TResult>();
        TaskExecutors.background().execute(() -> {
            try {
                task.setResult(callable.call());
            } catch (Exception e) {
                task.setException(e);
            }
        });
        return task;
    }
}
