package com.sendbird.android.exception

/**
 * The library's error, with a numeric code; wrapping another exception keeps its code when it is
 * one of the library's.
 */
open class SendbirdException(message: String?, val code: Int = 0, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Any other exception gets code 0 and stays as the cause.
     */
    constructor(e: Exception) : this(e.message, (e as? SendbirdException)?.code ?: 0, e)
}
