package com.huawei.contacts.syncbywatchkit;

/**
 * The service passes itself to the sync managers through setCallBack as this callback.
 */
public interface FinishServiceCallback {
    /**
     * Finish job service callback
     */
    void finishJobService();

    /**
     * Give up the applied resource use
     */
    void unApplyForResourceUse();
}
