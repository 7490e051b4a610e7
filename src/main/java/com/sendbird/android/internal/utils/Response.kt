/*
 * Result of a request: Success holds the value, and Failure holds the SendbirdException that
 * MessageManager rethrows.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.exception.SendbirdException

internal sealed class Response<out T> {
    class Success<T>(val value: T) : Response<T>()
    class Failure(val e: SendbirdException) : Response<Nothing>()
}
