/*
 * Builds standard JDK executors whose threads are daemons named after the given label plus a
 * number, taken from one counter shared by every executor made here.
 */
package com.sendbird.android.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Executors whose daemon threads carry a name, for logs and thread dumps. */
internal object NamedExecutors {
    private val count = AtomicInteger()

    fun newSingleThreadExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor(factory(name))

    fun newCachedThreadPool(name: String): ExecutorService = Executors.newCachedThreadPool(factory(name))

    /**
     * Daemon threads don't keep the JVM alive; because the counter is shared, a second executor's
     * first thread may be "b-2", not "b-1".
     */
    private fun factory(name: String) = ThreadFactory { runnable ->
        Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}
