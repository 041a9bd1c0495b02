package androidx.media;

/** Receives what a MediaBrowserServiceCompat sends to a browsing client. */
public class ResultProbe<T> extends MediaBrowserServiceCompat.Result<T> {
    public T value;
    public boolean sent;

    public ResultProbe() {
        super("probe");
    }

    @Override
    void onResultSent(T result) {
        value = result;
        sent = true;
    }
}
