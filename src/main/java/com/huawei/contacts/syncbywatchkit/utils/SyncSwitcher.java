/*
 * Holds a switch type and status as filled in by TlvParser.parseContactsSyncSwitch.
 */
package com.huawei.contacts.syncbywatchkit.utils;

public class SyncSwitcher {
    private int type;
    private int status;

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * get default SyncSwitcher
     *
     * @return SyncSwitcher
     */
    public static SyncSwitcher getDefaultInstance() {
        SyncSwitcher syncSwitcher = new SyncSwitcher();
        syncSwitcher.setType(0);
        return syncSwitcher;
    }

    /**
     * Only type 1 counts as the contacts switch. The default instance has type 0, so it reports
     * false.
     */
    public boolean isContactsSyncSwitch() {
        return type == 1;
    }

    @Override
    public String toString() {
        return "AppSwitcher{" +
                "type=" + type +
                ", status=" + status +
                '}';
    }
}
