/*
 * Checks that TlvTransformUtil encodes protocol objects built by TlvObjectHelper as
 * tag-length-value bytes, and that TlvItem.parse reads them back, including long lengths and
 * nested items.
 */
package com.huawei.contacts.syncbywatchkit.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TlvTransformUtilTest {
    @Test
    public void protocolObjectsEncodeAsTlvAndParseBack() throws TlvException {
        // Tag 1, length 1, value 21, then tag 2, length 1, value 1.
        assertArrayEquals(new byte[] {0x01, 0x01, 21, 0x02, 0x01, 0x01},
                TlvTransformUtil.toTlv(TlvObjectHelper.getFileTransReceivedReport((byte) 21, (byte) 1)));

        // a name of 200 bytes needs a two-byte length (0x81 0x48)
        String name = "c".repeat(196) + ".zip";
        // In the two-byte length, 0x81 carries 1 in its low seven bits and 0x48 is 72, so the
        // length is 1 × 128 + 72 = 200.
        byte[] tlv = TlvTransformUtil.toTlv(
                TlvObjectHelper.getTransParamsResponse(name, (byte) 8, (byte) 21, 100000));
        TlvItem first = TlvItem.parse(tlv).get();
        assertEquals(100000, first.itemWithTag((byte) 0x7F).itemUint32Value());
        assertEquals(21, first.itemWithTag((byte) 0x04).itemUint8Value());
        assertEquals(8, first.itemWithTag((byte) 0x03).itemUint8Value());
        assertEquals(name, new String(first.itemValueWithTag((byte) 0x01), StandardCharsets.UTF_8));
        // 6 for the uint32 item (tag, length, four bytes), 3 each for the two one-byte items, and
        // 3 header bytes for the name plus its 200 bytes: 215 in all.
        assertEquals(6 + 3 + 3 + 3 + name.length(), tlv.length);

        // a nested first item (tag 1 holding tag 2) does not hide its brother (tag 3)
        TlvItem nested = TlvItem.parse(new byte[] {(byte) 0x81, 0x03, 0x02, 0x01, 0x05, 0x03, 0x01, 0x07}).get();
        assertEquals(5, nested.itemWithTag((byte) 0x02).itemUint8Value());
        assertEquals(7, nested.itemWithTag((byte) 0x03).itemUint8Value());
    }
}
