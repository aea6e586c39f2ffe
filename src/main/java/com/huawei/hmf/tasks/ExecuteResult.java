package com.huawei.hmf.tasks;

/**
 * Completion listener of a task, told once when the task has a result or a failure.
 */
public interface ExecuteResult<TResult> {
    void onComplete(Task<TResult> task);
}
