package com.sylelia.feltcards.events;

/**
 * Asks the home screen to refresh its envelope, its card table, or both. Without arguments it
 * refreshes both and scrolls to the end.
 */
public class RefreshHomeScreenEvent {
    public boolean refreshEnvelope;
    public boolean refreshTable;
    public boolean scrollToEnd;

    public RefreshHomeScreenEvent() {
        this(true, true, true);
    }

    public RefreshHomeScreenEvent(boolean refreshEnvelope, boolean refreshTable, boolean scrollToEnd) {
        this.refreshEnvelope = refreshEnvelope;
        this.refreshTable = refreshTable;
        this.scrollToEnd = scrollToEnd;
    }
}
