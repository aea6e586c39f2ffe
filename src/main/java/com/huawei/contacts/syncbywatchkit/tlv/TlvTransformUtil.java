/*
 * Turns an annotated model object into TLV bytes by reflection. Each declared field carrying
 * TlvTag becomes one TlvItem, and these are chained as brothers in the order getDeclaredFields
 * returns them; TlvItem.getByte then writes the chain. Byte, short and int fields become
 * fixed-width big-endian values, and byte arrays and UTF-8 strings are copied as they are.
 * ArrayList fields and any other object types recurse into nested parent nodes. Trees are built
 * bottom-up, so each child chain is complete before it is attached and its length reaches the
 * parent.
 */
package com.huawei.contacts.syncbywatchkit.tlv;

import com.huawei.contacts.sync.utils.HwLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Optional;

/**
 * The util of the model transformation for tlv.
 * {@link TlvTransformUtil#toTlv(Object)}: transform object to tlv byte array message.
 *
 */
public class TlvTransformUtil {
    private static final String TAG = "TlvTransformUtil";

    /**
     * Conversion model to tlv byte array message.
     *
     * @param object model object.
     * @return tlv byte array.
     */
    public static <T> byte[] toTlv(T object) throws TlvException {
        // The result is empty for a null object, for a class with no declared fields, or when no
        // field carries TlvTag, and each of these cases raises TlvException.
        Optional<TlvItem> tlvItemOptional = toTlvItem(object);
        if (!tlvItemOptional.isPresent()) {
            throw new TlvException("toTlv : model can not transform to tlv");
        }

        return tlvItemOptional.get().getByte();
    }

    private static <T> Optional<TlvItem> toTlvItem(T object) {
        if (object == null) {
            return Optional.empty();
        }

        Class<?> objClass = object.getClass();
        Field[] fields = objClass.getDeclaredFields();
        if (fields.length == 0) {
            HwLog.e(TAG, "toTlvItem() objClass.getDeclaredFields() length == 0");
            return Optional.empty();
        }

        TlvItem tlvItem = null;
        for (Field field : fields) {
            Optional<TlvItem> optionalTlvItem = fieldToTlvItem(field, object);
            if (!optionalTlvItem.isPresent()) {
                continue;
            }

            // The first item produced becomes the head, because addBrotherForTlvItem returns its
            // second argument when the first is null; later items are appended to the end of that
            // chain.
            tlvItem = TlvItem.addBrotherForTlvItem(tlvItem, optionalTlvItem.get());
        }

        return tlvItem == null ? Optional.empty() : Optional.of(tlvItem);
    }

    private static <T> Optional<TlvItem> fieldToTlvItem(Field field, T object) {
        if (field == null) {
            return Optional.empty();
        }

        field.setAccessible(true);

        if (!field.isAnnotationPresent(TlvTag.class)) {
            return Optional.empty();
        }

        // If reading fails the value stays null, and the field is then sent as a bare tag with
        // zero length.
        Object fieldValue = null;
        try {
            fieldValue = field.get(object);
        } catch (IllegalAccessException e) {
            HwLog.e(TAG, "fieldToTlvItem has error");
        }

        TlvTag tlvTag = field.getAnnotation(TlvTag.class);
        // A null value or an isTl field gives a node with no value and length 0, which getByte
        // writes as the tag followed by one zero length byte.
        if ((fieldValue == null) || tlvTag.isTl()) {
            return Optional.of(new TlvItem(tlvTag.tag()));
        }

        Class<?> fieldType = field.getType();
        Optional<TlvItem> tlvItemOptional =
                getTlvItemByBasicType(tlvTag.tag(), tlvTag.elementTag(), fieldType, fieldValue);
        if (tlvItemOptional.isPresent()) {
            return tlvItemOptional;
        }

        // Any other type is treated as a nested model, and its annotated fields become the child
        // chain of this tag. If it yields nothing, the node keeps length 0.
        TlvItem tlvItem = new TlvItem(tlvTag.tag());
        toTlvItem(fieldValue).ifPresent(tlvItem::addChild);
        return Optional.of(tlvItem);
    }

    private static <T> Optional<TlvItem> getTlvItemByBasicType(byte tag, byte elementTag,
            Class<?> fieldType, T value) {
        if ((fieldType == null) || (value == null)) {
            return Optional.empty();
        }

        // Byte, short and int values take 1, 2 and 4 bytes, big-endian; for example, the int 300
        // becomes 00 00 01 2C.
        if (isInIntegerRange(fieldType)) {
            return Optional.of(new TlvItem(tag, value));
        }

        if (isByteArrayType(fieldType)) {
            return Optional.of(new TlvItem(tag, (byte[]) value));
        }

        if (fieldType.isAssignableFrom(String.class)) {
            String valueStr = (String) value;
            return Optional.of(new TlvItem(tag, valueStr.getBytes(StandardCharsets.UTF_8)));
        }

        if (fieldType.isAssignableFrom(ArrayList.class) && value instanceof ArrayList) {
            return handleListToTlv(tag, elementTag, (ArrayList) value);
        }

        return Optional.empty();
    }

    private static Optional<TlvItem> handleListToTlv(byte tag, byte elementTag, ArrayList value) {
        TlvItem tlvItem = new TlvItem(tag);
        // With the default elementTag of -1, each element's field chain is appended directly under
        // the list tag. Otherwise each element is wrapped in its own elementTag node. An empty
        // list gives a list node of length 0.
        if (elementTag == -1) {
            for (Object obj : value) {
                toTlvItem(obj).ifPresent(tlvItem::addChild);
            }
        } else {
            for (Object obj : value) {
                TlvItem elementTlvItem = new TlvItem(elementTag);
                // The element node is filled before it is attached, because updateParentLen
                // refreshes only the immediate parent. Attaching first would leave the list length
                // counting an empty element.
                toTlvItem(obj).ifPresent(elementTlvItem::addChild);
                tlvItem.addChild(elementTlvItem);
            }
        }

        return Optional.of(tlvItem);
    }

    private static boolean isByteType(Class<?> fieldType) {
        return fieldType.isAssignableFrom(Byte.class) || fieldType.isAssignableFrom(byte.class);
    }

    private static boolean isShortType(Class<?> fieldType) {
        return fieldType.isAssignableFrom(Short.class) || fieldType.isAssignableFrom(short.class);
    }

    private static boolean isIntType(Class<?> fieldType) {
        return fieldType.isAssignableFrom(Integer.class) || fieldType.isAssignableFrom(int.class);
    }

    private static boolean isByteArrayType(Class<?> fieldType) {
        return fieldType.isAssignableFrom(Byte[].class) || fieldType.isAssignableFrom(byte[].class);
    }

    private static boolean isInIntegerRange(Class<?> fieldType) {
        return isByteType(fieldType) || isShortType(fieldType) || isIntType(fieldType);
    }
}
