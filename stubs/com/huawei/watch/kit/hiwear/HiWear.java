/*
 * Stand-in for the wearable kit's entry point HiWear: hands out the kit's P2P client.
 */
package com.huawei.watch.kit.hiwear;

import android.content.Context;

import com.huawei.watch.kit.hiwear.p2p.P2pClient;
import com.huawei.watch.kit.hiwear.p2p.P2pClientProxy;

public class HiWear {
    public static P2pClient getP2pClient(Context context) {
        return new P2pClientProxy(context);
    }
}
