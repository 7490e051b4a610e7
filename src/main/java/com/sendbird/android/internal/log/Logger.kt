/*
 * Wraps Android's Log under one shared tag. devt logs under a predefined tag instead, and the
 * String? overloads print a null message as the text "null".
 */
package com.sendbird.android.internal.log

import android.util.Log

internal enum class PredefinedTag(val tag: String) { MESSAGE_SYNC("MessageSync") }

internal object Logger {
    private const val TAG = "ChatSdk"

    fun dev(message: String?) = Log.d(TAG, message.toString())
    fun dev(e: Throwable) = Log.d(TAG, Log.getStackTraceString(e))
    fun devt(tag: PredefinedTag, message: String) = Log.d(tag.tag, message)
    fun d(e: Throwable) = dev(e)
    fun i(message: String?) = Log.i(TAG, message.toString())
    fun w(message: String?) = Log.w(TAG, message.toString())
    fun w(e: Throwable) = Log.w(TAG, e)
}
