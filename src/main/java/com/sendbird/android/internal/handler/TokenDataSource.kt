package com.sendbird.android.internal.handler

/** Where a changelog request starts: the last token, or else a timestamp. */
internal interface TokenDataSource {
    val token: String?
    val defaultTimestamp: Long
    /**
     * Called once the server rejects [token]; later requests go by [defaultTimestamp].
     */
    fun invalidateToken()
}
