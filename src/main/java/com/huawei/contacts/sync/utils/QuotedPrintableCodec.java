package com.huawei.contacts.sync.utils;

import org.apache.commons.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Quoted-printable (UTF-8) values of vCard lines. The encoder writes no soft line breaks, so an
 * encoded value stays on its line; CR and LF become =0D and =0A.
 */
public final class QuotedPrintableCodec {

    private static final String TAG = "QuotedPrintableCodec";

    private static final org.apache.commons.codec.net.QuotedPrintableCodec CODEC =
            new org.apache.commons.codec.net.QuotedPrintableCodec(StandardCharsets.UTF_8);

    private QuotedPrintableCodec() {
    }

    /**
     * Empty when the text is null or not valid quoted-printable.
     */
    public static Optional<String> decode(String text) {
        if (text == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(CODEC.decode(text));
        } catch (DecoderException e) {
            HwLog.w(TAG, "[decode] invalid quoted-printable text");
            return Optional.empty();
        }
    }

    public static String encode(String text) {
        return text == null ? "" : CODEC.encode(text, StandardCharsets.UTF_8);
    }
}
