package app.media;

import picker.MediaPicker;

/**
 * Holds the media type of a media request.
 */
public final class MediaRequest {
    public MediaPicker.MediaType mediaType;

    /**
     * The media type of the request.
     */
    public final MediaPicker.MediaType getMediaType() {
        return mediaType;
    }

    public final void setMediaType(MediaPicker.MediaType value) {
        mediaType = value;
    }

    /**
     * A new request holds the default media type until another is set.
     */
    public MediaRequest() {
        MediaPicker.DefaultMediaType defaultType = MediaPicker.DefaultMediaType.INSTANCE;
        mediaType = defaultType;
    }

    /**
     * Builder class for constructing instances of {@link MediaRequest}.
     */
    public static final class MediaRequestBuilder {
        public MediaPicker.MediaType mediaType = MediaPicker.DefaultMediaType.INSTANCE;

        public final MediaRequestBuilder setMediaType(MediaPicker.MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Each call makes a new request with the builder's current type. Later changes to the
         * builder do not reach requests already built.
         */
        public final MediaRequest build() {
            MediaRequest mediaRequest = new MediaRequest();
            mediaRequest.setMediaType(mediaType);
            return mediaRequest;
        }
    }
}
