package com.huawei.contacts.syncbywatchkit.tlv;

import android.text.TextUtils;

import com.huawei.contacts.sync.utils.HwLog;

import java.util.Locale;

/**
 * The util class is for data type conversion
 */
public class HexUtil {
    /**
     * @param value bytes hexadecimal
     * @return string bytes hexadecimal
     */
    public static String intToHex(int value) {
        // Negative input yields an empty string, not a two's-complement form.
        if (value < 0) {
            return "";
        }

        // The digit count is always even: 5 gives "05", 255 gives "ff", 256 gives "0100".
        String result = Integer.toHexString(value);
        if (value >= 16) {
            if (result.length() % 2 != 0) {
                result = '0' + result;
            }
        } else {
            result = '0' + result;
        }
        return result;
    }

    /**
     * @param value int value
     * @return string bytes uint32 hexadecimal
     */
    public static String intToUint32Hex(long value) {
        // Emits the low 32 bits as eight hex digits, most significant byte first; 258 gives
        // "00000102".
        String result = intToHex((int) ((value >> 24) & 255));
        result += intToHex((int) ((value >> 16) & 255));
        result += intToHex((int) ((value >> 8) & 255));
        return result + intToHex((int) (value & 255));
    }

    /**
     * @param value data value
     * @return string bytes uint16 hexadecimal
     */
    public static String int2Uint16Hex(int value) {
        // Emits the low 16 bits as four hex digits, high byte first; -1 is masked to "ffff".
        String highStr = intToHex((value >> 8) & 255);
        HwLog.i("HexUtil", "high = " + highStr);
        highStr += intToHex(value & 255);
        HwLog.i("HexUtil", "low = " + highStr);
        return highStr;
    }

    /**
     * @param hexStr hexString
     * @return bytes
     */
    public static byte[] hexToBytes(String hexStr) {
        if (TextUtils.isEmpty(hexStr)) {
            return new byte[0];
        }
        // An odd trailing digit is dropped, and a pair that fails to parse leaves 0 in its slot.
        hexStr = hexStr.replace(" ", "");
        int byteCount = hexStr.length() / 2;
        byte[] value = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            try {
                value[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                HwLog.e("HexUtil", "hexToBytes NumberFormat error");
            }
        }
        return value;
    }

    /**
     * @param bytes byte
     * @return hex
     */
    public static String byteToHex(byte[] bytes) {
        // Two uppercase digits per byte with no separators; null gives "".
        StringBuilder string = new StringBuilder(0);
        if (bytes == null) {
            return string.toString();
        }
        for (byte b : bytes) {
            String hexString = Integer.toHexString(Byte.valueOf(b) & 0xFF);
            if (hexString.length() == 1) {
                string.append("0");
                string.append(hexString);
            } else {
                string.append(hexString);
            }
        }
        return string.toString().toUpperCase(Locale.ENGLISH).trim();
    }

    /**
     * Converts a byte array into a long integer.
     * Bytes are concatenated in big-endian order with no conversions for signed or unsigned.
     *
     * @param bytes bytes to convert to long
     * @return long integer representation of byte array
     */
    public static long bytesToLong(byte[] bytes) {
        // Only the last eight bytes survive because earlier ones shift out; {0x01, 0x02} gives
        // 258.
        long value = 0;
        if (bytes == null) {
            return 0;
        }
        for (byte b : bytes) {
            value <<= 8;
            value |= b & 0xFF;
        }
        return value;
    }
}
