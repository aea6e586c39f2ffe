/*
 * Marks a model field for TLV encoding with its tag, a flag to send only tag and zero length, and
 * a per-element wrapper tag for lists.
 */
package com.huawei.contacts.syncbywatchkit.tlv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defined tlv tag number for service and command.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface TlvTag {
    boolean isTl() default false;

    byte tag();

    byte elementTag() default -1;
}
