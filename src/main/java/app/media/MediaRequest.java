/*
 * Holds which kind of visual media a pick request asks for. Both the no-argument constructor and
 * the builder default to images and videos. The builder copies its chosen type into a fresh
 * MediaRequest through the setter.
 */
package app.media;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

/**
 * Holds the media type of a media request.
 */
public final class MediaRequest {
    /**
     * Public and mutable, so code can change it directly as well as through setMediaType. The
     * setter does not check for null.
     */
    public PickVisualMedia.VisualMediaType mediaType;

    /**
     * The media type of the request.
     */
    public final PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    public final void setMediaType(PickVisualMedia.VisualMediaType value) {
        mediaType = value;
    }

    public MediaRequest() {
        // Same default as the builder, so new MediaRequest() and new MediaRequestBuilder().build()
        // give equal types.
        mediaType = PickVisualMedia.ImageAndVideo.INSTANCE;
    }

    /**
     * Builder class for constructing instances of {@link MediaRequest}.
     */
    public static final class MediaRequestBuilder {
        public PickVisualMedia.VisualMediaType mediaType = PickVisualMedia.ImageAndVideo.INSTANCE;

        public final MediaRequestBuilder setMediaType(PickVisualMedia.VisualMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public final MediaRequest build() {
            MediaRequest mediaRequest = new MediaRequest();
            // Overwrites the constructor default, so a type set on the builder always wins.
            mediaRequest.setMediaType(mediaType);
            return mediaRequest;
        }
    }
}
