package com.huawei.contacts.syncbywatchkit.tlv;

import com.huawei.contacts.sync.utils.HwLog;

import java.util.Optional;

/**
 * Defined data item under TLV protocol
 *
 */
public class TlvItem {
    private static final String TAG = "TlvItem";

    /**
     * On a tag byte this bit marks a nested item; on a length byte it means another length byte
     * follows.
     */
    private static final int MERGE_FLAG = 0x80;

    /**
     * Lengths are base-128, with seven value bits per byte.
     */
    private static final int MERGE_RADIX = 128;

    private TlvItem mParentNode;

    private TlvItem mBrotherNode;

    private TlvItem mChildNode;

    private byte mTag;

    private byte[] mValueArray;

    private int mLength;

    /**
     * Constructor of leaf node, with specific tag and value.
     *
     * @param tag Tlv tag.
     * @param value Tlv value.
     */
    public TlvItem(byte tag, byte[] value) {
        mTag = tag;
        // A null value makes an empty item of length 0, which is also how parent nodes start.
        if (value != null) {
            mLength = value.length;
            mValueArray = new byte[value.length];
            System.arraycopy(value, 0, mValueArray, 0, value.length);
        } else {
            mValueArray = null;
            mLength = 0;
        }

        mBrotherNode = null;
        mChildNode = null;
        mParentNode = null;
    }

    /**
     * Short and Integer become 2 and 4 big-endian bytes and a non-negative Byte one byte; any
     * other type gives an empty value.
     */
    public <T> TlvItem(byte tag, T value) {
        String valueStr = "";
        mTag = tag;
        if (value.getClass() == byte.class || value instanceof Byte) {
            valueStr = HexUtil.intToHex((Byte) value);
        } else if (value.getClass() == short.class || value instanceof Short) {
            valueStr = HexUtil.int2Uint16Hex((Short) value);
        } else if (value.getClass() == int.class || value instanceof Integer) {
            valueStr = HexUtil.intToUint32Hex((Integer) value);
        }
        mValueArray = HexUtil.hexToBytes(valueStr);
        mLength = mValueArray.length;
        mBrotherNode = null;
        mChildNode = null;
        mParentNode = null;
    }

    /**
     * Constructor of parent node.
     *
     * @param tag Tlv tag.
     */
    public TlvItem(byte tag) {
        this(tag, null);
    }

    /**
     * Parse the byte array into tlv items.
     *
     * @param tlvByte the tlv byte array
     * @return the first item in the tlv items list, if parse failed, return empty
     */
    public static Optional<TlvItem> parse(byte[] tlvByte) {
        if (tlvByte == null) {
            return Optional.empty();
        }

        TlvItem firstNode = null;
        TlvItem lastNode = null;
        int offset = 0;
        // Each item needs at least a tag byte and one length byte, so a shorter tail ends parsing.
        while (tlvByte.length - offset >= 2) {
            byte tagValue = tlvByte[offset];
            int byteIndex = offset + 1;
            long lenLong = 0;
            // Length bytes 0x81 0x05 give 1 * 128 + 5 = 133. Accumulation stops at the buffer end
            // or once the value exceeds the buffer size.
            do {
                lenLong = lenLong * MERGE_RADIX + (tlvByte[byteIndex] & (MERGE_FLAG - 1));
                byteIndex++;
            } while ((tlvByte[byteIndex - 1] & MERGE_FLAG) > 0 && byteIndex < tlvByte.length
                    && lenLong <= tlvByte.length);
            // A declared length longer than the bytes left ends parsing, but items read so far are
            // still returned.
            if (lenLong > tlvByte.length - byteIndex) {
                break;
            }
            int lenValue = (int) lenLong;

            byte[] valueArray = null;
            // A zero-length item at the very end of the buffer keeps a null value.
            if (byteIndex < tlvByte.length) {
                valueArray = new byte[lenValue];
                System.arraycopy(tlvByte, byteIndex, valueArray, 0, lenValue);
            }

            TlvItem node = getChildNodeTlvItem(lenValue, tagValue, valueArray);

            if (node.mChildNode != null) {
                node.mChildNode.mParentNode = node;
            }

            if (lastNode == null) {
                firstNode = node;
            } else {
                lastNode.mBrotherNode = node;
                // Brothers take the parent of the previous item in this list.
                node.mParentNode = lastNode.mParentNode;
            }
            lastNode = node;
            offset = byteIndex + lenValue;
        }

        return firstNode == null ? Optional.empty() : Optional.of(firstNode);
    }

    /**
     * A tag with the high bit set becomes a parent whose value is parsed again as a child list,
     * and the stored tag has the flag cleared. The parent keeps the encoded length, so re-encoding
     * gives the same size.
     */
    private static TlvItem getChildNodeTlvItem(int lenValue, byte tagValue, byte[] valueArray) {
        TlvItem node;
        if ((tagValue & MERGE_FLAG) > 0) {
            node = new TlvItem((byte) (tagValue & (~MERGE_FLAG)), null);
            node.mLength = lenValue;
            Optional<TlvItem> childNodeOptional = parse(valueArray);
            childNodeOptional.ifPresent(tlvItem -> node.mChildNode = tlvItem);
        } else {
            node = new TlvItem((byte) (tagValue & (~MERGE_FLAG)), valueArray);
            node.mChildNode = null;
        }
        return node;
    }

    /**
     * Get the length byte
     *
     * @param lenValue length value
     * @return byte of the length's size
     */
    private static int getLenSize(int lenValue) {
        // Counts base-128 length bytes: 0 to 127 need one byte, 128 to 16383 need two, and 16384
        // needs three.
        int lenSize = 0;
        do {
            lenSize++;
            lenValue = lenValue / MERGE_RADIX;
        } while (lenValue != 0);
        return lenSize;
    }

    /**
     * Add the second TLV item as the brother node.
     *
     * @param firstNode first TLV item.
     * @param secondNode second TLV item.
     * @return first TlvItem.
     */
    public static TlvItem addBrotherForTlvItem(TlvItem firstNode, TlvItem secondNode) {
        if (firstNode == null) {
            return secondNode;
        }

        firstNode.addBrother(secondNode);
        return firstNode;
    }

    /**
     * Get the value of first matching tag item.
     *
     * @param tag the tag of the item*
     * @return the found tag's value
     */
    public byte[] itemValueWithTag(byte tag) {
        TlvItem node = itemWithTag(tag);
        if (node == null || node.mValueArray == null) {
            return null;
        }

        return node.mValueArray;
    }

    /**
     * Get the tlv item of first matching tag.
     *
     * @param tag the tag of the item*
     * @return the found tlv item.
     */
    public TlvItem itemWithTag(byte tag) {
        // The search is depth-first, looking at this node and then its children. Brothers are
        // searched only when the children hold no match.
        if (tag == mTag) {
            return this;
        }

        TlvItem tlvItem = null;
        if (mChildNode != null) {
            tlvItem = mChildNode.itemWithTag(tag);
        }

        if (tlvItem == null && mBrotherNode != null) {
            tlvItem = mBrotherNode.itemWithTag(tag);
        }

        return tlvItem;
    }

    /**
     * Add child node to the current parent node.
     *
     * @param childNode the child item*
     */
    public void addChild(TlvItem childNode) {
        if (childNode == null) {
            HwLog.e(TAG, "TlvItem_AddChild NULL PARAM");
            return;
        }

        // A node holding a value is a leaf and refuses children.
        if (mValueArray != null) {
            HwLog.e(TAG, "Parent Value is Not NULL,is Leaf");
            return;
        }

        // The whole brother chain of the new child is reparented to this node.
        childNode.mParentNode = this;
        TlvItem tlvItem = childNode.mBrotherNode;
        while (null != tlvItem) {
            tlvItem.mParentNode = this;
            tlvItem = tlvItem.mBrotherNode;
        }
        if (mChildNode == null) {
            mChildNode = childNode;
            childNode.updateParentLen();
        } else {
            mChildNode.addBrother(childNode);
        }
    }

    private void updateParentLen() {

        if (mParentNode == null) {
            return;
        }

        // Sets the parent length to the sum of tag, length bytes and value of every child; a
        // 3-byte child adds 1 + 1 + 3 = 5. Only the direct parent changes, so a subtree should be
        // finished before it is attached.
        int parentLen = 0;

        TlvItem tlvItem = mParentNode.getChild();
        while (tlvItem != null) {
            int itemLen = tlvItem.mLength;
            parentLen = parentLen + itemLen + 1 + getLenSize(itemLen);
            tlvItem = tlvItem.mBrotherNode;
        }

        mParentNode.mLength = parentLen;
    }

    /**
     * Add node as one brother.
     *
     * @param brotherNode brother node to add.
     */
    public void addBrother(TlvItem brotherNode) {
        if (brotherNode == null) {
            HwLog.e(TAG, "TlvItem_AddBrother NULL PARAM");
            return;
        }

        // The new brothers go after the last one in the chain and take this node's parent.
        TlvItem lastBrother = this;
        while (lastBrother.mBrotherNode != null) {
            lastBrother = lastBrother.mBrotherNode;
        }

        lastBrother.mBrotherNode = brotherNode;

        while (brotherNode != null) {
            brotherNode.mParentNode = mParentNode;
            brotherNode = brotherNode.mBrotherNode;
        }

        updateParentLen();
    }

    /**
     * get the byte array of tlv item.
     *
     * @return tlv format message.
     */
    public byte[] getByte() {
        // The buffer covers this item and all its brothers, and children are counted through each
        // parent's length.
        int itemLength = 0;
        TlvItem item = this;
        while (item != null) {
            int itemLen = item.mLength;
            itemLength = itemLength + itemLen + 1 + getLenSize(itemLen);
            item = item.mBrotherNode;
        }
        if (itemLength == 0) {
            HwLog.e(TAG, "item length is 0");
            return new byte[0];
        }

        byte[] msgBytes = new byte[itemLength];
        itemToBuf(msgBytes, 0);
        return msgBytes;
    }

    private int itemToBuf(byte[] msg, int index) {
        if (msg == null) {
            return index;
        }
        if (msg.length == 0) {
            return index;
        }
        if (index >= msg.length) {
            return index;
        }
        // A node without a value but with a length gets the nested flag; a parent with no children
        // is written as a plain empty item.
        if (mValueArray == null && mLength > 0) {
            msg[index] = (byte) (mTag | MERGE_FLAG);
        } else {
            msg[index] = mTag;
        }
        index++;
        int lenValue = mLength;
        int lenSize = getLenSize(lenValue);
        // Length bytes are written most significant first, and all but the last carry 0x80, so 133
        // becomes 0x81 0x05.
        for (int i = 1; i <= lenSize; i++) {
            if (i == 1) {
                msg[lenSize - i + index] = (byte) (lenValue % MERGE_RADIX);
            } else {
                msg[lenSize - i + index] = (byte) (lenValue % MERGE_RADIX | MERGE_FLAG);
            }
            lenValue /= MERGE_RADIX;
        }
        index += lenSize;
        // Children are written before brothers, in the same order that parse reads them.
        if (mValueArray == null) {
            if (mChildNode != null) {
                index = mChildNode.itemToBuf(msg, index);
            }
        } else {
            System.arraycopy(mValueArray, 0, msg, index, mLength);
            index += mLength;
            if (index > msg.length) {
                return index;
            }
        }

        if (mBrotherNode != null) {
            index = mBrotherNode.itemToBuf(msg, index);
        }
        return index;
    }

    public byte getTag() {
        return mTag;
    }

    public TlvItem getBrother() {
        return mBrotherNode;
    }

    public TlvItem getChild() {
        return mChildNode;
    }

    public byte[] itemValue() {
        byte[] value = null;
        if (mValueArray != null) {
            value = new byte[mValueArray.length];
            System.arraycopy(mValueArray, 0, value, 0, mValueArray.length);
        }
        return value;
    }

    public byte itemUint8Value() {
        if (mValueArray == null) {
            HwLog.e(TAG, "TlvItem_itemInt8Value item hasn't short value ");
            return -1;
        }
        // Any value that is not exactly one byte returns -1.
        if (mValueArray.length != 1) {
            return -1;
        }
        return (byte) (mValueArray[0] & 0xFF);
    }

    /**
     * Get the int value of the byte[].
     *
     * @return int value from byte[].
     */
    public int itemUint32Value() {
        if (mValueArray == null) {
            HwLog.e(TAG, "TlvItem_itemInt32Value item hasn't int value ");
            return -1;
        }
        // Up to four bytes are read big-endian. An empty value gives 0, and four 0xFF bytes also
        // give -1.
        if (mValueArray.length > 4) {
            return -1;
        }
        int value = 0;
        for (byte b : mValueArray) {
            value = (value << 8) | (b & 0x000000FF);
        }

        return value;
    }
}
