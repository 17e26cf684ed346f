// Stand-in for the media picker's types that a media request holds.
package picker;

public final class MediaPicker {
    public interface MediaType {
    }

    /** The type a request holds until another is set. */
    public static final class DefaultMediaType implements MediaType {
        public static final DefaultMediaType INSTANCE = new DefaultMediaType();
    }
}
