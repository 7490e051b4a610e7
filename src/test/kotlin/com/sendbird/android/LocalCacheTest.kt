/*
 * Checks the local cache's side of collections: pending and failed messages put straight into the
 * cache, removal of failed ones, and the message sync that fills the cache from the server. The
 * env is not connected at construction, so each test connects only when it needs the server.
 * sync() registers a lifecycle callback and waits for its started and finished calls, and local()
 * builds unsent messages whose text equals their requestId, so lists can be compared by text.
 */
package com.sendbird.android

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.message.MessageSyncManager.MessageSyncLifecycleCallback
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.message.UserMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalCacheTest {
    /**
     * Not connected here; the first part of disposedOrStoppedSyncsDoNotRun relies on that.
     */
    private val env = ChatEnv()
    private val cache = env.channelManager.channelCacheManager
    private val syncManager = cache.messageSyncManager

    @After
    fun tearDown() = env.close()

    private fun local(requestId: String, status: SendingStatus) = UserMessage().apply {
        this.requestId = requestId
        channelUrl = env.url
        message = requestId
        createdAt = System.currentTimeMillis()
        sendingStatus = status
    }

    /** Runs the channel's message sync; returns the lifecycle calls it made. */
    private fun sync(channel: GroupChannel, run: () -> Unit): List<String> {
        val calls = mutableListOf<String>()
        syncManager.addLifecycleCallback("test", object : MessageSyncLifecycleCallback {
            override fun started(channel: GroupChannel) {
                calls += "started"
            }
            override fun finished(channel: GroupChannel, exception: Exception?) {
                calls += "finished $exception"
            }
        })
        run()
        // Two calls mean the sync both started and finished; the finished entry holds the
        // exception, "null" on success.
        awaitUntil { calls.size == 2 }
        return calls
    }

    @Test
    fun localMessagesGoFromPendingToFailedToSent() {
        env.connect()
        val recorder = Recorder()
        val collection = env.initialized(recorder)
        // Upserting a PENDING message into the cache is enough for the collection to report it.
        cache.upsertMessages(collection.channel, listOf(local("mine", SendingStatus.PENDING)))
        recorder.await("added LOCAL_MESSAGE_PENDING_CREATED: mine")
        assertEquals(listOf("mine"), collection.getPendingMessages().map { it.message })
        // The same requestId with FAILED updates that local message rather than adding a second
        // one.
        cache.upsertMessages(collection.channel, listOf(local("mine", SendingStatus.FAILED)))
        recorder.await("updated LOCAL_MESSAGE_FAILED: mine")
        assertEquals(listOf("mine"), collection.failedMessages.map { it.message })
        // PENDING again for a failed message is reported as a resend, not as a new pending
        // message.
        cache.upsertMessages(collection.channel, listOf(local("mine", SendingStatus.PENDING)))
        recorder.await("updated LOCAL_MESSAGE_RESEND_STARTED: mine")
        // The server echoing the same requestId turns the local message into a sent one, moving it
        // from pending to succeeded.
        env.server.sendMessage(env.url, "me", "mine", requestId = "mine")
        recorder.await("updated EVENT_MESSAGE_SENT: mine")
        assertTrue(collection.getPendingMessages().isEmpty())
        assertEquals(listOf("mine"), collection.getSucceededMessages().map { it.message })
    }

    @Test
    fun failedMessagesAreRemovedOnlyAfterInitialize() {
        val collection = env.collection()
        var error: SendbirdException? = null
        // Called before initialize, it fails with 800100 instead of removing anything.
        collection.removeAllFailedMessages { error = it }
        awaitUntil { error != null }
        assertEquals(800100, error?.code)

        env.initialize(collection)
        // c is PENDING, so it is not a failed message.
        val (a, b, c) = listOf(local("a", SendingStatus.FAILED), local("b", SendingStatus.FAILED), local("c", SendingStatus.PENDING))
        cache.upsertMessages(collection.channel, listOf(a, b, c))
        var removed: List<String>? = null
        // Asked for a and c, it removes only a, the failed one, and hands back the removed
        // requestIds.
        collection.removeFailedMessages(listOf(a, c)) { ids, _ -> removed = ids }
        awaitUntil { removed != null }
        assertEquals(listOf("a"), removed)
        var done = false
        // b, still failed, goes here, while c stays pending.
        collection.removeAllFailedMessages { done = true }
        awaitUntil { done }
        assertTrue(collection.failedMessages.isEmpty())
        assertEquals(listOf("c"), collection.getPendingMessages().map { it.message })
    }

    @Test
    fun messageSyncFillsTheCacheAndWidensTheChunk() {
        env.send(250)
        env.connect()
        val channel = env.fetchChannel()
        // With true the sync runs back until prevSyncDone, and the chunk then spans the oldest
        // cached message to the channel's last message.
        assertEquals(listOf("started", "finished null"), sync(channel) { cache.runMessageSync(channel, true) })
        val all = cache.loadMessages(env.url, Long.MAX_VALUE, -1, 0, false)
        assertEquals(250, all.size)
        assertTrue(channel.messageChunk!!.prevSyncDone)
        assertEquals(all.first().createdAt to channel.lastMessage?.createdAt, channel.messageChunk!!.run { oldestTs to latestTs })
    }

    @Test
    fun backgroundSyncGoesOnePageBack() {
        env.send(250)
        env.connect()
        val channel = env.fetchChannel()
        // With false the sync stops before the oldest messages; the assertion message below gives
        // the count.
        sync(channel) { cache.runMessageSync(channel, false) }
        assertEquals("the last message, 100 before it, 100 more", 201, cache.loadMessages(env.url, Long.MAX_VALUE, -1, 0, false).size)
        assertFalse(channel.messageChunk!!.prevSyncDone)
    }

    @Test
    fun disposedOrStoppedSyncsDoNotRun() {
        env.send(3)
        val channel = env.fetchChannel()
        // The sync is queued after start(0) and its channel disposed before start(2); the chunk
        // staying null shows that it never ran.
        syncManager.start(0)
        cache.runMessageSync(channel, true)
        syncManager.dispose(listOf(channel.url))
        syncManager.start(2)
        Thread.sleep(300)
        assertNull(channel.messageChunk)

        // Without local cache, runMessageSync leaves the chunk null as well.
        val uncached = ChatEnv(useLocalCache = false).connect()
        try {
            val other = uncached.fetchChannel()
            uncached.channelManager.channelCacheManager.runMessageSync(other, true)
            Thread.sleep(300)
            assertNull(other.messageChunk)
        } finally {
            uncached.close()
        }
    }

    @Test
    fun pagesComeFromTheCacheOnceSynced() {
        env.send(30)
        env.connect()
        val collection = env.collection()
        // Waits for the background sync to reach the oldest message, so pages can come from the
        // cache.
        awaitUntil { collection.channel.messageChunk?.prevSyncDone == true }
        env.initialize(collection)
        // With the server stopped, the previous page can only come from the cache.
        env.server.stop()
        var page: List<BaseMessage>? = null
        collection.loadPrevious { messages, e -> page = messages ?: throw e!! }
        awaitUntil { page != null }
        // Initialize held m26 to m30, so the five before them are m21 to m25.
        assertEquals((21..25).map { "m$it" }, page!!.map { it.message })
    }
}
