package app.parcel;

/**
 * Tells whether the default content type, ItemContent, can be read.
 */
public class ContentSupport {
    /**
     * ItemContent ships with this app, so it is always available here.
     */
    public static boolean isAvailable() {
        return true;
    }
}
