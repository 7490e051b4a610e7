/*
 * Wraps AtomicLong with atomic max and min updates that return the resulting value.
 */
package com.sendbird.android.internal.utils

import java.util.concurrent.atomic.AtomicLong

internal class AtomicLongEx(initialValue: Long) {
    private val value = AtomicLong(initialValue)

    fun get(): Long = value.get()

    fun set(newValue: Long) = value.set(newValue)

    /**
     * Example: with the value at 5, setIfBigger(3) keeps 5 and returns 5.
     */
    fun setIfBigger(newValue: Long): Long = value.accumulateAndGet(newValue, ::maxOf)

    fun setIfSmaller(newValue: Long): Long = value.accumulateAndGet(newValue, ::minOf)
}
