package com.huawei.contacts.sync.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Values of vCard lines. In a value '\' is written as "\\" and ';' as "\;", so an unescaped ';'
 * separates the parts of a structured value (N, X-PHONETIC, ADR). Quoted-printable values are
 * decoded before the escapes are reverted.
 */
public final class VcardHelper {

    private VcardHelper() {
    }

    /**
     * Escapes one part for a vCard value: the inverse of the revert below.
     */
    public static String transfer(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;");
    }

    /**
     * Quoted-printable decoding then reverting the escapes of a single value. Text that is not
     * valid quoted-printable is taken as it stands.
     */
    public static String parseFieldsByRevertTransferredAndDecode(String value) {
        return revertTransferred(QuotedPrintableCodec.decode(value).orElse(value));
    }

    /**
     * Quoted-printable decoding, then the parts split on unescaped ';' with their escapes
     * reverted.
     */
    public static String[] parseFieldsByRevertTransferredAndDecodeAndSeparated(String value) {
        return parseFieldsByRevertTransferredAndSeparated(
                QuotedPrintableCodec.decode(value).orElse(value));
    }

    /**
     * The parts split on unescaped ';' with their escapes reverted; empty parts are kept, so
     * "a;;b;" gives four parts. Null gives an empty array.
     */
    public static String[] parseFieldsByRevertTransferredAndSeparated(String value) {
        if (value == null) {
            return new String[0];
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()
                    && (value.charAt(i + 1) == '\\' || value.charAt(i + 1) == ';')) {
                field.append(value.charAt(++i));
            } else if (c == ';') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    private static String revertTransferred(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()
                    && (value.charAt(i + 1) == '\\' || value.charAt(i + 1) == ';')) {
                c = value.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }
}
