/*
 * Lets an item with a title, url, type and optional content be passed through an Android Parcel.
 * writeToParcel writes a content flag, the content, a constant 1 marker, title, url and type
 * index, and the Parcel constructor reads them back in that same order, so both must change
 * together.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelItem implements Parcelable{

	
	public enum ItemType{
		UNKNOWN, PAGE, SERVICE, DATA, WEB
	}
	
	public String title = "";
	public String url = "";
	
	public ItemType type = ItemType.UNKNOWN;
	
	public ItemContent content;
	

	public ParcelItem(){}
	    
    public ParcelItem(Parcel in) {
    	// A value of 0 means no content bytes follow.
    	int notNull = in.readInt();
    	// The content creator depends on whether the default content type is available
		content = notNull != 0
				? (ContentSupport.isAvailable() ? ItemContent.CREATOR : FallbackItemContent.CREATOR).createFromParcel(in)
						: null;
    	if(in.readInt() != 0){
    		title = in.readString();
    		url = in.readString();
    		
    		int index = in.readInt();
    		// Any out-of-range index, including the -1 written for UNKNOWN, becomes UNKNOWN; index
    		// 2 gives SERVICE.
    		type = (index > -1 && index < ItemType.values().length) ? ItemType.values()[index] : ItemType.UNKNOWN;
    	}
    }
   
	public static final Parcelable.Creator<ParcelItem> CREATOR = new Parcelable.Creator<ParcelItem>() {
        public ParcelItem createFromParcel(Parcel in) {
            return new ParcelItem(in);
        }

        public ParcelItem[] newArray(int size) {
        	// A negative size yields null instead of throwing.
        	return (size >= 0) ? new ParcelItem[size] : null;
        }
   };
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
		if(content == null) out.writeInt(0);
		else{
			out.writeInt(1);
			content.writeToParcel(out, flags);
		}
		out.writeInt(1);
		out.writeString(title);
		out.writeString(url);
		if(type == ItemType.UNKNOWN) out.writeInt(-1);
		else{
			for(int i = 0, max = ItemType.values().length; i < max; i++){
				if(type == ItemType.values()[i]) out.writeInt(ItemType.values()[i].ordinal());
			}
		}
    }
}
