/*
 * Declares two peer-to-peer operations: registering a frame listener for a package and a set of
 * service ids, and sending a whole byte array without a reply.
 */
package com.huawei.watch.kit.hiwear.p2p;

import com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener;

public interface P2pClient {
    void registerFrameListenerWithServiceId(IWearableServiceFrameDataListener listener, String packageName,
                                            int[] serviceIds)
            throws NullPointerException;

    void sendCompleteDataNoReply(byte[] data)
            throws NullPointerException;
}
