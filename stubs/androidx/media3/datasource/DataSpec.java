// Stand-in for AndroidX Media3's DataSpec (androidx.media3.datasource): which bytes of a URI to read.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET); }

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
