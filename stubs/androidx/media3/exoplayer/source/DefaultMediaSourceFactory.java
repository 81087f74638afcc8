// Stand-in for AndroidX Media3's DefaultMediaSourceFactory (androidx.media3.exoplayer.source): hands the player
// the DataSource.Factory that opens every item.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory {
    public final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
