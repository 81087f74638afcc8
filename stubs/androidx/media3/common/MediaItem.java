// Stand-in for AndroidX Media3's MediaItem (androidx.media3.common): an id, a URI and metadata.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        /**
         * Stores null as given, while Media3's setMediaId rejects null with a
         * NullPointerException.
         */
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri), mediaMetadata);
        }
    }
}
