package com.sylelia.feltcards.enums;

/**
 * Where a locally stored model stands against the server. Stored by constant name.
 */
public enum SyncStatus {
    NeedSync,
    InQueue,
    InProgress,
    Synced
}
