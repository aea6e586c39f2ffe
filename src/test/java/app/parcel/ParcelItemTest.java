/*
 * Checks that a ParcelItem survives being written to a Parcel and read back through CREATOR. The
 * cases are a full item, an item without content, and a hand-built parcel whose type index is past
 * the last ItemType. Robolectric supplies a working Parcel on the JVM.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelItemTest {
    private static ParcelItem roundTrip(ParcelItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is reset to 0 before the
        // creator reads; otherwise reading would start past everything written.
        parcel.setDataPosition(0);
        ParcelItem read = ParcelItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void itemWithContentComesBackEqual() {
        ParcelItem item = new ParcelItem();
        item.title = "Settings";
        item.url = "https://example.com/page";
        item.type = ParcelItem.ItemType.WEB;
        item.content = new ItemContent();
        item.content.text = "body";

        ParcelItem read = roundTrip(item);

        assertEquals("Settings", read.title);
        assertEquals("https://example.com/page", read.url);
        assertEquals(ParcelItem.ItemType.WEB, read.type);
        assertEquals("body", read.content.text);
    }

    @Test
    public void itemWithoutContentComesBackWithoutContent() {
        ParcelItem item = new ParcelItem();
        item.title = "Data";
        item.type = ParcelItem.ItemType.UNKNOWN;

        ParcelItem read = roundTrip(item);

        assertNull(read.content);
        assertEquals("Data", read.title);
        // url was never set, yet it reads back as an empty string rather than null.
        assertEquals("", read.url);
        assertEquals(ParcelItem.ItemType.UNKNOWN, read.type);
    }

    @Test
    public void outOfRangeTypeIndexReadsAsUnknown() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);
        parcel.writeInt(1);
        parcel.writeString("t");
        parcel.writeString("u");
        // values().length is one past the last valid index and so the smallest value out of range:
        // with N types, the index written is N.
        parcel.writeInt(ParcelItem.ItemType.values().length);
        parcel.setDataPosition(0);

        ParcelItem read = ParcelItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(ParcelItem.ItemType.UNKNOWN, read.type);
        assertEquals("t", read.title);
    }
}
