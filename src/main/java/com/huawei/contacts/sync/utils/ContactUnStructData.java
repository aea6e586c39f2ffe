/*
 * Holds a mimetype and the data10, data14 and data15 values of one contact data row, fixed at
 * construction. The constructor is package-private, and only the three data values have getters.
 */
package com.huawei.contacts.sync.utils;

public class ContactUnStructData {

    private String mMimeType;
    private String mData10 = null;
    private String mData14 = null;
    private String mData15 = null;

    ContactUnStructData(String mimeType, String data10, String data14, String data15) {
        super();
        mMimeType = mimeType;
        mData10 = data10;
        mData14 = data14;
        mData15 = data15;
    }

    public String getData10() {
        return mData10;
    }

    public String getData14() {
        return mData14;
    }

    public String getData15() {
        return mData15;
    }
}
