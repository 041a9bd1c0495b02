/*
 * Carries a refreshing flag that is fixed at construction, since nothing changes it afterwards.
 */
package ru.jalvebex.event;

public class RefreshEvent {

    private boolean refreshing;

    public RefreshEvent(final boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
