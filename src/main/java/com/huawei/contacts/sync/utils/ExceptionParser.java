/*
 * Maps simple exception class names to short tags such as "exception 5". getExceptionTag returns
 * the tag for a known name and otherwise the name itself.
 */
package com.huawei.contacts.sync.utils;

import java.util.HashMap;
import java.util.Map;

public class ExceptionParser {

    private static Map<String, String> sExceptionMap = new HashMap<String, String>(16);
    static {
        sExceptionMap.put("FileNotFoundException", "exception 1");
        sExceptionMap.put("JarException", "exception 2");
        sExceptionMap.put("MissingResourceException", "exception 3");
        sExceptionMap.put("NotOwnerException", "exception 4");
        sExceptionMap.put("ConcurrentModificationException", "exception 5");
        sExceptionMap.put("InsufficientResourcesException", "exception 6");
        sExceptionMap.put("BindException", "exception 7");
        sExceptionMap.put("OutOfMemoryError", "exception 8");
        sExceptionMap.put("StackOverflowError", "exception 9");
        sExceptionMap.put("SQLException", "exception 10");
        sExceptionMap.put("SQLiteException", "exception 11");
        sExceptionMap.put("SecurityException", "exception 12");

        // IllegalStateException and JsonException share "exception 13", so that tag alone does not
        // tell them apart.
        sExceptionMap.put("IllegalStateException", "exception 13");
        sExceptionMap.put("JsonException", "exception 13");
    }

    /**
     * @param exceptionName exception class name
     * @return exception tag name
     */
    public static String getExceptionTag(String exceptionName) {
        // Lookup is an exact string match: "SQLException" gives "exception 10", while
        // "IOException" comes back unchanged and a null name returns null.
        return sExceptionMap.containsKey(exceptionName) ? sExceptionMap.get(exceptionName)
                : exceptionName;
    }
}
