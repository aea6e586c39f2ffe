/*
 * Pairs a phone number with a label and a row id. Equality and hashing use only phone and label,
 * so beans with different ids but the same number and label are equal.
 */
package com.huawei.contacts.sync.utils;

import java.util.Arrays;

public class CustomPhoneBean {

    private String mPhone;

    private String mLabel;

    private long mId;

    public CustomPhoneBean(String phone, String label, long id) {
        super();
        mPhone = phone;
        mLabel = label;
        mId = id;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getId() {
        return mId;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CustomPhoneBean) {
            CustomPhoneBean bean = (CustomPhoneBean) o;
            // A null phone or label on this bean makes equals false even against an identical
            // bean, including itself.
            return mPhone != null && mPhone.equals(bean.getPhone())
                    && mLabel != null && mLabel.equals(bean.getLabel());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {mPhone, mLabel});
    }

}
