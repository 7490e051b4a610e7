/*
 * Schedules background message syncs for group channels and limits how many API calls they make at
 * once. Syncs wait in a priority queue, and one consumer thread takes the highest-priority sync,
 * acquires permits from a shared semaphore and hands the sync to a worker pool. Running workers
 * are tracked by channel URL, which lets runFirst and dispose reach them. start must run before
 * anything is consumed, and stop resets the state so a later start rebuilds it. Registered
 * lifecycle callbacks hear when each worker starts and finishes.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.utils.NamedExecutors
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

internal class MessageSyncManager(
    private val context: SendbirdContext,
    private val channelManager: ChannelManager,
) {
    /**
     * Permit count the current semaphore was built with; zero means stopped.
     */
    private val currentMaxApiCall = AtomicInteger(0)

    /**
     * PriorityBlockingQueue hands out its least element, so the reversed comparator makes take()
     * return the highest-priority sync first.
     */
    private val syncQueue: BlockingQueue<MessageSync> = PriorityBlockingQueue(
        11,
        Collections.reverseOrder()
    )

    private var consumer: ExecutorService = NamedExecutors.newSingleThreadExecutor("m-sym-cs")
    /**
     * Set by the running consumer task so runFirst can interrupt a blocked take() or acquire().
     */
    private val consumerThread: AtomicReference<Thread?> = AtomicReference()
    private var workerExecutor = NamedExecutors.newCachedThreadPool("m-sym-work")
    /**
     * Holds zero permits until start replaces it with a semaphore sized to the API call limit.
     */
    private var semaApiCall = Semaphore(0)
    /**
     * True once a consumer is submitted and false after stop; restartIfNotRunning checks it.
     */
    private val active = AtomicBoolean()
    /**
     * Channel URL to running worker; startWorker adds entries and the worker's finally block
     * removes them.
     */
    private val syncWorkerMap = ConcurrentHashMap<String, MessageSync>()
    /**
     * A concurrent map, as workers iterate it while callers add and remove callbacks.
     */
    private val messageSyncLifecycleCallback = ConcurrentHashMap<String, MessageSyncLifecycleCallback>()

    fun addLifecycleCallback(identifier: String, callback: MessageSyncLifecycleCallback) {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "addLifecycleCallback: $identifier")
        messageSyncLifecycleCallback[identifier] = callback
    }

    fun removeLifecycleCallback(identifier: String) {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "removeLifecycleCallback: $identifier")
        messageSyncLifecycleCallback.remove(identifier)
    }

    /**
     * Returns at once for channels that have no local cache, no message cache support or are super
     * channels; if a worker already runs for the URL, it only raises that worker's priority.
     */
    @Synchronized
    fun runFirst(channel: GroupChannel) {
        if (!context.useLocalCache || !channel.isMessageCacheSupported || channel.isSuper) {
            return
        }

        Logger.devt(PredefinedTag.MESSAGE_SYNC, "runFirst : ${channel.url}")

        val existingWorker = syncWorkerMap[channel.url]
        if (existingWorker == null) {
            val messageSync = MessageSync(context, channel, channelManager)
            messageSync.prioritize()

            val requiredApiCall = getRequiredApiCall(channel)
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "requiredApiCall: $requiredApiCall, available: ${semaApiCall.availablePermits()}")
            // Only a probe: permits gained here are released at once, and the consumer acquires
            // its own.
            val enoughApiCall = semaApiCall.tryAcquire(requiredApiCall)
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "acquired: $enoughApiCall")

            Logger.devt(PredefinedTag.MESSAGE_SYNC, "offer: $messageSync")
            syncQueue.offer(messageSync)
            // wake the consumer so it picks up the prioritized sync
            consumerThread.get()?.interrupt()

            if (enoughApiCall) {
                semaApiCall.release(requiredApiCall)
            } else {
                // free up permits by requeueing the lowest-priority running worker
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "not enough api call. removing other")
                // minOrNull picks the running worker that sorts lowest, the same order the queue
                // reverses. With two permits needed and one free, that worker is disposed and a
                // sync built from it is queued again.
                val other = syncWorkerMap.values.minOrNull()
                if (other != null) {
                    Logger.devt(PredefinedTag.MESSAGE_SYNC, "force dispose : $other and add again")
                    other.dispose()
                    syncQueue.offer(MessageSync.from(other))
                }
            }
            restartIfNotRunning()
        } else {
            existingWorker.prioritize()
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "already running : $existingWorker")
        }
    }

    @Synchronized
    fun enqueueChannels(channels: Collection<GroupChannel>, fetchCount: Int = 100) {
        if (!context.useLocalCache) {
            return
        }

        if (channels.isEmpty()) {
            return
        }

        Logger.devt(PredefinedTag.MESSAGE_SYNC, "add ${channels.size} channels")

        channels.filter { it.isSuper.not() && it.isMessageCacheSupported }.forEach {
            syncQueue.offer(MessageSync(context, it, channelManager, 1 to -1, fetchCount))
        }
        restartIfNotRunning()
    }

    /**
     * Drops queued syncs for each URL and disposes its running worker; that worker's finally block
     * still frees its permits.
     */
    fun dispose(channelUrls: Collection<String>) {
        if (channelUrls.isEmpty()) {
            return
        }

        Logger.devt(PredefinedTag.MESSAGE_SYNC, "dispose ${channelUrls.size} channels")
        for (channelUrl in channelUrls) {
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "dispose $channelUrl")
            syncQueue.removeAll { it.channel.url == channelUrl }
            syncWorkerMap[channelUrl]?.dispose()
        }
    }

    /**
     * The configured call count is capped at MAX_CONCURRENT_CALL_LIMIT, so a config of 6 gives 4.
     */
    fun start() {
        if (!context.useLocalCache || disabled) {
            stop()
        } else {
            start(min(context.connectionConfig.backSyncApiCallCount, MAX_CONCURRENT_CALL_LIMIT))
        }
    }

    @Synchronized
    fun start(maxApiCall: Int) {
        if (!context.useLocalCache) {
            stop()
            return
        }

        Logger.devt(PredefinedTag.MESSAGE_SYNC, "start synchronizer. maxApiCall: $maxApiCall")
        // getAndSet has already stored the new value, so an unchanged count returns without
        // rebuilding anything.
        if (currentMaxApiCall.getAndSet(maxApiCall) == maxApiCall) {
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "same number of workers")
            return
        }

        // Running workers are queued again before the executors shut down so their channels resume
        // on the new pool.
        syncWorkerMap.values.forEach {
            syncQueue.offer(MessageSync.from(it))
        }
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()

        val apiCallCount = currentMaxApiCall.get()
        // A count of zero or less means no permits can exist, so the manager stops instead.
        if (apiCallCount <= 0) {
            stop()
            return
        }

        semaApiCall = Semaphore(apiCallCount)
        consumer = NamedExecutors.newSingleThreadExecutor("m-sym-cs")
        workerExecutor = NamedExecutors.newCachedThreadPool("m-sym-work")
        startConsumer(consumer)
    }

    /**
     * Calls start with the stored count only when the manager is active but its consumer executor
     * is no longer enabled.
     */
    @Synchronized
    private fun restartIfNotRunning() {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "active: ${active.get()}, enabled: ${consumer.isEnabled()}")
        if (active.get() && !consumer.isEnabled()) {
            start(currentMaxApiCall.get())
        }
    }

    fun stop() {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "disposing message syncmanager")
        // Clearing active keeps the exiting consumer's restartIfNotRunning call from starting it
        // again.
        active.compareAndSet(true, false)

        // Zeroing the count means the next start with any positive value passes the same-count
        // check.
        currentMaxApiCall.set(0)
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()
        syncQueue.clear()
    }

    private fun startConsumer(consumer: ExecutorService) {
        if (!context.useLocalCache) {
            return
        }

        Logger.devt(PredefinedTag.MESSAGE_SYNC, "createConsumer. max permit : ${semaApiCall.availablePermits()}")

        active.set(true)
        consumer.submit {
            consumerThread.set(Thread.currentThread())
            while (consumer.isEnabled()) {
                var messageSync: MessageSync? = null
                try {
                    // Blocks until a sync is queued; an interrupt from runFirst ends up in the
                    // catch below.
                    messageSync = syncQueue.take()
                    Logger.devt(PredefinedTag.MESSAGE_SYNC, "consumer take $messageSync, queueSize: ${syncQueue.size}")

                    val oldWorker = syncWorkerMap[messageSync.channel.url]
                    // The taken sync is dropped when a live worker already covers its channel.
                    if (oldWorker != null && oldWorker.isLive()) {
                        Logger.devt(PredefinedTag.MESSAGE_SYNC, "already running : $messageSync")
                        continue
                    }

                    val requiredApiCall = getRequiredApiCall(messageSync.channel)
                    // Capped by the current limit, so a channel needing 2 calls under a limit of 1
                    // asks for 1.
                    val beforeCallCount = min(requiredApiCall, currentMaxApiCall.get())
                    Logger.devt(PredefinedTag.MESSAGE_SYNC, "requiredApiCall: $beforeCallCount")
                    // take all required permits if available at once, otherwise wait for a single one
                    val availableApiCallCount: Int = if (beforeCallCount == 1) {
                        // With 2 needed and 3 free, tryAcquire takes 2; with only 1 free it fails,
                        // and the consumer waits for a single permit and runs the worker with 1.
                        semaApiCall.acquire(beforeCallCount)
                        beforeCallCount
                    } else if (semaApiCall.tryAcquire(beforeCallCount)) {
                        beforeCallCount
                    } else {
                        semaApiCall.acquire(1)
                        1
                    }
                    Logger.devt(PredefinedTag.MESSAGE_SYNC, "api call count acquired : $availableApiCallCount")

                    startWorker(messageSync, availableApiCallCount)
                } catch (e: Exception) {
                    messageSync?.let {
                        syncQueue.offer(MessageSync.from(it))
                    }
                    Logger.devt(PredefinedTag.MESSAGE_SYNC, "consumer interrupted. messageSync: $messageSync")
                }
            }

            Logger.devt(PredefinedTag.MESSAGE_SYNC, "consumer enabled: ${consumer.isEnabled()}")
            // Cleared only if it still points to this thread, so the reference held by a newer
            // consumer stays in place.
            consumerThread.compareAndSet(Thread.currentThread(), null)
            restartIfNotRunning()
        }
    }

    /**
     * The worker is registered before submission so the consumer and runFirst see it at once.
     */
    private fun startWorker(messageSync: MessageSync, apiCallCount: Int) {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "apiCallCount: $apiCallCount")
        syncWorkerMap[messageSync.channel.url] = messageSync
        workerExecutor.submit {
            var exception: Exception? = null
            Logger.devt(PredefinedTag.MESSAGE_SYNC, "starting worker $messageSync")

            // Each callback runs through runOnThreadOption before the sync starts.
            messageSyncLifecycleCallback.forEach {
                runOnThreadOption(callback = it.value) {
                    it.started(messageSync.channel)
                }
            }

            try {
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "start for $messageSync")
                messageSync.run(apiCallCount)
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "run done for $messageSync")
            } catch (e: Exception) {
                Logger.devt(PredefinedTag.MESSAGE_SYNC, "interrupted $messageSync")
                exception = e
            } finally {
                messageSync.dispose()
                syncWorkerMap.remove(messageSync.channel.url)
                semaApiCall.release(apiCallCount)
            }

            // The exception is null when run completed normally.
            messageSyncLifecycleCallback.forEach {
                runOnThreadOption(callback = it.value) {
                    it.finished(messageSync.channel, exception)
                }
            }
        }
    }


    private fun getRequiredApiCall(channel: GroupChannel): Int {
        Logger.devt(PredefinedTag.MESSAGE_SYNC, "getting required apicall for ${channel.url}")
        // A channel without a message chunk needs one call.
        val chunk = channel.messageChunk ?: return 1
        // Two calls when previous sync is unfinished and the chunk's latestTs differs from the
        // last message time, for example 100 against 200; a null lastMessage also differs.
        return if (!chunk.prevSyncDone && chunk.latestTs != channel.lastMessage?.createdAt) {
            2
        } else {
            1
        }
    }

    interface MessageSyncLifecycleCallback {
        fun started(channel: GroupChannel)
        fun finished(channel: GroupChannel, exception: Exception?)
    }

    companion object {
        private const val MAX_CONCURRENT_CALL_LIMIT = 4

        /**
         * When true, start() calls stop instead of starting.
         */
        internal var disabled = false
    }
}
