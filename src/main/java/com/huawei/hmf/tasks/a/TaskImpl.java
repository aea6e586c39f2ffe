package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.ExecuteResult;
import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class TaskImpl<TResult> extends Task<TResult> {
    // Whether the task has completed
    private boolean mComplete;
    // Failure of the task, if any
    private Exception mException;
    // Completion listeners; cleared once they have been notified
    private List<ExecuteResult<TResult>> mListeners = new ArrayList<ExecuteResult<TResult>>();
    // Lock guarding the completion state
    private final Object mLock = new Object();
    // Result of the task
    private TResult mResult;

    // Notifies all completion listeners and drops them
    private void notifyListeners() {
        // Listeners run while the lock is held, so a slow listener delays every other completion
        // call.
        synchronized (this.mLock) {
            for (ExecuteResult<TResult> listener : this.mListeners) {
                try {
                    listener.onComplete(this);
                } catch (RuntimeException e) {
                    // The first listener that throws stops notification of the rest. Checked
                    // exceptions are wrapped as unchecked.
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Safe only because the completion flag lets this run once per task.
            this.mListeners = null;
        }
    }

    // Completes the task with a failure
    public final void setException(Exception exception) {
        synchronized (this.mLock) {
            // The first completion wins. Later result or failure calls are ignored.
            if (this.mComplete) {
                return;
            }
            this.mComplete = true;
            this.mException = exception;
            // Wakes any thread waiting on the lock before the listeners run.
            this.mLock.notifyAll();
            notifyListeners();
        }
    }

    // Completes the task with a result
    public final void setResult(TResult result) {
        synchronized (this.mLock) {
            if (this.mComplete) {
                return;
            }
            this.mComplete = true;
            this.mResult = result;
            this.mLock.notifyAll();
            notifyListeners();
        }
    }
}
