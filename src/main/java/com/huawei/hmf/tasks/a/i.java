package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.ExecuteResult;
import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class i<TResult> extends Task<TResult> {
    // Whether the task has completed
    private boolean b;
    // Failure of the task, if any
    private Exception e;
    // Completion listeners; cleared once they have been notified
    private List<ExecuteResult<TResult>> f = new ArrayList<ExecuteResult<TResult>>();
    // Lock guarding the completion state
    private final Object a = new Object();
    // Result of the task
    private TResult d;

    // Notifies all completion listeners and drops them
    private void b() {
        // Listeners run while the lock is held, so a slow listener delays every other completion
        // call.
        synchronized (this.a) {
            for (ExecuteResult<TResult> listener : this.f) {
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
            this.f = null;
        }
    }

    // Completes the task with a failure
    public final void a(Exception exception) {
        synchronized (this.a) {
            // The first completion wins. Later result or failure calls are ignored.
            if (this.b) {
                return;
            }
            this.b = true;
            this.e = exception;
            // Wakes any thread waiting on the lock before the listeners run.
            this.a.notifyAll();
            b();
        }
    }

    // Completes the task with a result
    public final void a(TResult result) {
        synchronized (this.a) {
            if (this.b) {
                return;
            }
            this.b = true;
            this.d = result;
            this.a.notifyAll();
            b();
        }
    }
}
