package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ItemContent read when the default content type is not available; it reads the same fields.
 */
public class FallbackItemContent extends ItemContent {
    protected FallbackItemContent(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FallbackItemContent> CREATOR = new Parcelable.Creator<FallbackItemContent>() {
        public FallbackItemContent createFromParcel(Parcel in) {
            return new FallbackItemContent(in);
        }

        public FallbackItemContent[] newArray(int size) {
            return new FallbackItemContent[size];
        }
    };
}
