package com.huawei.hmf.tasks;

/**
 * Carries no state itself. Completion state lives in subclasses such as TaskImpl.
 */
public abstract class Task<TResult> {
}
