/*
 * Empty interface with no methods, which WatchKitSimpleHandler implements.
 */
package com.huawei.contacts.syncbywatchkit.transfer;

public interface SimpleHandler {
}
