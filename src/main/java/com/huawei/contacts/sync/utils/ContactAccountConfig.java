/*
 * Supplies fixed account names and types: the local phone account written into recycle backups,
 * three calling-service account types, and a list of excluded account types. The excluded list is
 * filled once at class load and returned as one joined string.
 */
package com.huawei.contacts.sync.utils;

import java.util.ArrayList;
import java.util.List;

public class ContactAccountConfig {
    private static final List<String> EXCLUDE_ACCOUNT_LIST = new ArrayList<>();
    static {
        EXCLUDE_ACCOUNT_LIST.add("com.tencent.mm.account");
        EXCLUDE_ACCOUNT_LIST.add("com.tencent.mobileqq.account");
        EXCLUDE_ACCOUNT_LIST.add("com.whatsapp");
        EXCLUDE_ACCOUNT_LIST.add("com.gbox.com.whatsapp");
        EXCLUDE_ACCOUNT_LIST.add("com.tencent.mobileqq.account");
        EXCLUDE_ACCOUNT_LIST.add("com.android.huawei.sim");
        EXCLUDE_ACCOUNT_LIST.add("com.android.huawei.secondsim");
    }

    public static String getAccountBlockList() {
        // Joins the entries with "','" between them, e.g. "a','b". The result has no outer quotes,
        // so a caller building a quoted list adds them.
        return StringUtil.arrayToString(EXCLUDE_ACCOUNT_LIST, "','");
    }

    /**
     * True when accountType equals any of the three fixed calling-service types; a null argument
     * gives false because equals is called on the constants.
     */
    public static boolean isHiCallAccountTypeEquals(String accountType){
        return getHiCallAccountType().equals(accountType)
                || getContactAccountTypeOfHiCall().equals(accountType)
                || getContactAccountTypeForMeetime().equals(accountType);
    }

    public static String getContactAccountName() {
        return "Phone";
    }

    public static String getContactAccountNameType() {
        return "com.android.huawei.phone";
    }

    public static String getContactAccountTypeForMeetime() {
        return "com.huawei.ohos.meetime";
    }

    public static String getContactAccountTypeOfHiCall() {
        return "com.huawei.meetime.account";
    }

    public static String getHiCallAccountName() {
        return "meetime";
    }

    public static String getHiCallAccountType() {
        return "com.huawei.hwvoipservice.account";
    }


}
