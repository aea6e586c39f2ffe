package com.huawei.contacts.syncbywatchkit.tlv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defined protocol object to match service and command id
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TlvProtocol {
    // Both ids default to -1 when the annotated type leaves them unset.
    byte serviceId() default -1;

    byte commandId() default -1;
}
