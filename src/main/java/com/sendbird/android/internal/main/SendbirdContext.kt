package com.sendbird.android.internal.main

import android.content.Context

/**
 * What the library runs with: the Android context (for the local cache), the server at [apiHost],
 * the current user, and whether messages are cached on disk.
 */
class SendbirdContext(
    val applicationContext: Context,
    val apiHost: String,
    val userId: String,
    val useLocalCache: Boolean = true,
    val connectionConfig: ConnectionConfig = ConnectionConfig(),
) {
    /** Changelogs start here when a collection has nothing older to go by. */
    val changelogBaseTs: Long = System.currentTimeMillis()
}

/** [backSyncApiCallCount]: how many API calls the background message sync may make at once. */
class ConnectionConfig(val backSyncApiCallCount: Int = 1)
