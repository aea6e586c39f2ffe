/*
 * Describes one piece of contact data as column-key/value pairs: the mimetype, a type key with its
 * int type, and a value key with its value. An optional label key and label can be added after
 * construction. Only the label pair can change after the constructor runs.
 */
package com.huawei.contacts.sync.utils;

public class ContactKindData {

    private String mMimetype;

    private String mKeyType;
    private int mType;

    /**
     * Both stay null unless setKeyLabel or setLabel is called.
     */
    private String mKeyLabel;
    private String mLabel;

    private String mKeyValue;
    private String mValue;

    public ContactKindData(String mimetype, String keyType, int type,
                           String keyValue, String value) {
        super();
        mMimetype = mimetype;

        mKeyType = keyType;
        mType = type;

        mKeyValue = keyValue;
        mValue = value;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public int getType() {
        return mType;
    }

    public String getKeyLabel() {
        return mKeyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        mKeyLabel = keyLabel;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getKeyValue() {
        return mKeyValue;
    }

    public String getValue() {
        return mValue;
    }

}
