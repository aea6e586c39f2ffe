/*
 * Declares the contract shared by synced beans: ids (id, uid, guid, unstructured uid), version, a
 * dirty marker and flag, a state code, recycle state and recycle time, and a combined name. Only
 * method signatures are declared, and extending Cloneable lets implementations support clone.
 */
package com.huawei.contacts.sync.utils;

public interface Bean extends Cloneable {
    public String getDirty();

    public String getGuid();

    public void setGuid(String guid);

    public void setVersion(String version);

    public String getVersion();

    public String getId();

    public void setId(String id);

    public void setUid(String uid);

    public String getUid();

    public void setUnStructUid(String unStructUid);

    public String getUnStructUid();

    public int getBeanState();

    public void setBeanState(int beanState);

    public void setRecycleTime(long time);

    public long getRecycleTime();

    public boolean isDirty();

    public boolean isRecycleState();

    public String getCombineName();

    public boolean isEqualCompareBeanExist();

}
