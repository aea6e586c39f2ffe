/*
 * Moves one string across a Parcel. writeToParcel writes text, and the Parcel constructor reads it
 * back from the same position; CREATOR calls that constructor to rebuild an instance, and
 * FallbackItemContent reuses it through super(in).
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Content carried by a ParcelItem: its text, written and read as one string.
 */
public class ItemContent implements Parcelable {
    public String text = "";

    public ItemContent() {}

    protected ItemContent(Parcel in) {
        // A text that was set to null is written as null and read back as null, not as the empty
        // default.
        text = in.readString();
    }

    public static final Parcelable.Creator<ItemContent> CREATOR = new Parcelable.Creator<ItemContent>() {
        public ItemContent createFromParcel(Parcel in) {
            return new ItemContent(in);
        }

        public ItemContent[] newArray(int size) {
            return new ItemContent[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
    }
}
