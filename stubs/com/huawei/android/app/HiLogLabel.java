/*
 * Stand-in for the platform's HiLog label (log type, domain and tag of a component's output).
 */
package com.huawei.android.app;

public class HiLogLabel {
    public final int type;

    public final int domain;

    public final String tag;

    public HiLogLabel(int type, int domain, String tag) {
        this.type = type;
        this.domain = domain;
        this.tag = tag;
    }
}
