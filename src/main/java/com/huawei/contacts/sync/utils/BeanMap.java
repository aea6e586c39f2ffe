/*
 * Groups beans under string keys, keeping a list per key so several beans can share one key. A
 * list is created on the first put for a key and the key is dropped once remove empties its list,
 * so get returns null, not an empty list, for an absent key.
 */
package com.huawei.contacts.sync.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BeanMap {
    private HashMap<String, List<Bean>> mBeanMap = new HashMap<String, List<Bean>>();

    public void put(String key, Bean bean) {
        if (mBeanMap.containsKey(key)) {
            List<Bean> list = mBeanMap.get(key);
            list.add(bean);
        } else {
            List<Bean> list = new ArrayList<Bean>();
            list.add(bean);
            mBeanMap.put(key, list);
        }
    }

    public List<Bean> get(String key) {
        return mBeanMap.get(key);
    }

    public void remove(String key, Bean bean) {
        List<Bean> list = mBeanMap.get(key);
        if (list != null) {
            // List.remove uses the bean's equals and removes only the first matching entry.
            list.remove(bean);
            if (list.size() == 0) {
                mBeanMap.remove(key);
            }
        }
    }

    public void clear() {
        mBeanMap.clear();
    }

}
