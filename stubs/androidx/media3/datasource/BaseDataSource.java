// Stand-in for AndroidX Media3's BaseDataSource (androidx.media3.datasource). The real class reports transfers to
// transfer listeners; nothing here can add one, so the transfer callbacks have nobody to tell.
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {}

    protected final void transferInitializing(DataSpec dataSpec) {}

    protected final void transferStarted(DataSpec dataSpec) {}

    protected final void bytesTransferred(int bytesTransferred) {}

    protected final void transferEnded() {}
}
