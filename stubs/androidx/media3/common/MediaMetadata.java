// Stand-in for AndroidX Media3's MediaMetadata (androidx.media3.common): an item's descriptive fields.
package androidx.media3.common;

/**
 * No equals or hashCode here, so equal fields don't make equal objects, unlike Media3's
 * MediaMetadata, which compares its fields.
 */
public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final Boolean isBrowsable;
    public final Boolean isPlayable;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        albumTitle = b.albumTitle;
        isBrowsable = b.isBrowsable;
        isPlayable = b.isPlayable;
    }

    public static final class Builder {
        private CharSequence title, artist, albumTitle;
        private Boolean isBrowsable, isPlayable;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }

        public Builder setAlbumTitle(CharSequence albumTitle) { this.albumTitle = albumTitle; return this; }

        public Builder setIsBrowsable(Boolean isBrowsable) { this.isBrowsable = isBrowsable; return this; }

        public Builder setIsPlayable(Boolean isPlayable) { this.isPlayable = isPlayable; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
