/*
 * Checks MessageCollection paging against a stub server: what initialize reports, how hasPrevious
 * and hasNext are set, how loadPrevious and loadNext walk to either end, and what happens before
 * initialize, after dispose, on a rejected changelog token and on gaps after reconnect. load() and
 * initErrorCode() turn the callback APIs into blocking calls by polling with awaitUntil. The texts
 * m1, m2 and so on are those of the messages env.send sends, in order, and the default collection
 * here pages five at a time.
 */
package com.sendbird.android

import com.sendbird.android.collection.ERROR_COLLECTION_ALREADY_INITIALIZED
import com.sendbird.android.collection.MessageCollection
import com.sendbird.android.collection.MessageCollectionInitPolicy
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.params.MessageListParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageCollectionTest {
    private val env = ChatEnv()

    @After
    fun tearDown() = env.close()

    private fun texts(messages: List<BaseMessage>?) = messages!!.map { it.message }

    /**
     * Blocks until the callback has run once, then returns its list and error as a pair.
     */
    private fun load(next: Boolean, collection: MessageCollection): Pair<List<BaseMessage>?, SendbirdException?> {
        var result: Pair<List<BaseMessage>?, SendbirdException?>? = null
        if (next) collection.loadNext { m, e -> result = m to e } else collection.loadPrevious { m, e -> result = m to e }
        awaitUntil { result != null }
        return result!!
    }

    /**
     * Waits for a non-null code, so it suits only calls whose API result fails.
     */
    private fun initErrorCode(collection: MessageCollection): Int? {
        var code: Int? = null
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, object : MessageCollectionInitHandler {
            override fun onCacheResult(cachedList: List<BaseMessage>?, e: SendbirdException?) {}
            override fun onApiResult(apiResultList: List<BaseMessage>?, e: SendbirdException?) {
                code = e?.code
            }
        })
        awaitUntil { code != null }
        return code
    }

    @Test
    fun initializeReportsTheCacheThenTheServersPage() {
        env.send(12)
        val collection = env.collection()
        var cached: List<BaseMessage>? = null
        var api: List<BaseMessage>? = null
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, object : MessageCollectionInitHandler {
            override fun onCacheResult(cachedList: List<BaseMessage>?, e: SendbirdException?) {
                cached = cachedList
            }
            override fun onApiResult(apiResultList: List<BaseMessage>?, e: SendbirdException?) {
                api = apiResultList
            }
        })
        awaitUntil { api != null }
        // Nothing is cached yet, so the cache result is an empty list, not null.
        assertEquals(emptyList<BaseMessage>(), cached)
        // The latest five of twelve, oldest first.
        assertEquals(listOf("m8", "m9", "m10", "m11", "m12"), texts(api))
        assertTrue(collection.hasPrevious)
        assertFalse(collection.hasNext)
        assertEquals(texts(api), texts(collection.getSucceededMessages()))

        // A second initialize fails, and after dispose the code changes to 800600.
        assertEquals(ERROR_COLLECTION_ALREADY_INITIALIZED, initErrorCode(collection))
        collection.dispose()
        assertEquals(800600, initErrorCode(collection))
    }

    @Test
    fun initializeFromTheOldestOrTheMiddleSetsFullPageFlags() {
        val ids = env.send(12)
        // startingPoint 0 lies before every message, so the page is the five oldest and nothing
        // comes before it.
        val oldest = env.collection(startingPoint = 0)
        assertEquals(listOf("m1", "m2", "m3", "m4", "m5"), texts(env.initialize(oldest)))
        assertFalse(oldest.hasPrevious)
        assertTrue(oldest.hasNext)

        // Reads all twelve from the server to get the sixth message's createdAt as a starting
        // point in the middle.
        val sixth = env.messageManager.getMessages(env.url, Long.MAX_VALUE, 12, 0, false, MessageListParams())[5]
        assertEquals(ids[5], sixth.messageId)
        // The sixth message counts on both sides: m1 to m6 is six at or before, m6 to m12 seven at
        // or after, which together cover all twelve.
        val middle = env.collection(MessageListParams(6, 8), sixth.createdAt)
        assertEquals((1..12).map { "m$it" }, texts(env.initialize(middle)))
        assertTrue("6 at or before, 6 wanted", middle.hasPrevious)
        assertFalse("7 at or after, 8 wanted", middle.hasNext)
    }

    @Test
    fun loadPreviousAndNextPageToTheEnds() {
        env.send(12)
        val latest = env.collection()
        env.initialize(latest)
        // Twelve held from m8: the first previous page is the five before it, the second only the
        // two left.
        assertEquals(listOf("m3", "m4", "m5", "m6", "m7"), texts(load(false, latest).first))
        assertTrue(latest.hasPrevious)
        assertEquals(listOf("m1", "m2"), texts(load(false, latest).first))
        assertFalse(latest.hasPrevious)
        // Past the start, a load returns an empty list and no error.
        assertEquals(Pair(emptyList<BaseMessage>(), null), load(false, latest))
        // The pages never overlap: twelve distinct ids are held after walking back.
        assertEquals(12, latest.getSucceededMessages().map { it.messageId }.distinct().size)

        val oldest = env.collection(startingPoint = 0)
        env.initialize(oldest)
        // oldest holds m1 to m5, so the next pages are m6 to m10, then m11 and m12.
        assertEquals(listOf("m6", "m7", "m8", "m9", "m10"), texts(load(true, oldest).first))
        assertTrue(oldest.hasNext)
        assertEquals(listOf("m11", "m12"), texts(load(true, oldest).first))
        assertFalse(oldest.hasNext)
    }

    @Test
    fun loadsBeforeInitializeAndAfterDisposeFail() {
        env.send(3)
        val collection = env.collection()
        // Before initialize, both directions fail with 800100 and hold nothing.
        assertEquals(800100, load(false, collection).second?.code)
        assertEquals(800100, load(true, collection).second?.code)
        assertTrue(collection.getSucceededMessages().isEmpty())
        env.initialize(collection)
        collection.dispose()
        assertEquals(800600, load(false, collection).second?.code)
    }

    @Test
    fun aRejectedChangelogTokenIsDroppedAndTheLogsReadFromTheTimestamp() {
        val ids = env.send(3)
        env.connect()
        val recorder = Recorder()
        val collection = env.initialized(recorder)
        // Waits for a token from the first sync before the test overwrites it.
        awaitUntil { collection.lastSyncedToken != null }
        env.server.stop()
        env.server.editMessage(env.url, ids[1], "edited")
        env.server.start()
        collection.lastSyncedToken = "not-a-token"
        collection.requestChangeLogs()
        recorder.await("updated MESSAGE_CHANGELOG: edited")
        // The stub's tokens are numeric, so toIntOrNull tells a fresh token from the bad one.
        awaitUntil { collection.lastSyncedToken?.toIntOrNull() != null }
    }

    @Test
    fun disposeStopsCallbacks() {
        env.connect()
        val recorder = Recorder()
        val collection = env.initialized(recorder)
        // Sent after initialize, so it arrives as a live added event.
        env.send(1)
        recorder.await("added")
        collection.dispose()
        env.send(1)
        // Gives the second message time to arrive; exactly one event means nothing reached the
        // recorder after dispose.
        Thread.sleep(300)
        awaitUntil { true }
        assertEquals(1, recorder.events.size)
    }

    @Test
    fun hugeGapAfterReconnectIsReported() {
        // Eight messages sent while stopped exceed the threshold of 3, so the collection reports
        // hugeGap instead of filling.
        val gapEnv = ChatEnv(useLocalCache = false, hugeGapThreshold = 3).connect()
        try {
            gapEnv.send(5)
            val recorder = Recorder()
            gapEnv.initialize(gapEnv.collection(), recorder)
            gapEnv.server.stop()
            gapEnv.send(8)
            gapEnv.server.start()
            recorder.await("hugeGap")
            assertFalse(recorder.events.any { it.contains("MESSAGE_FILL") })
        } finally {
            gapEnv.close()
        }
    }

    @Test
    fun aFailedGapCheckFillsOnlyTheGapBeforeTheHeldMessages() {
        // After the full sync, initialize holds m26 to m30 and one loadPrevious adds m21 to m25.
        env.send(30)
        env.connect()
        val recorder = Recorder()
        val collection = env.collection()
        awaitUntil { collection.channel.messageChunk?.prevSyncDone == true }
        env.initialize(collection, recorder)
        assertEquals((21..25).map { "m$it" }, texts(load(false, collection).first))
        // With gap checks failing, the reconnect fills only five messages before m21, m16 to m20,
        // and nothing else.
        env.server.failGapChecks = true
        env.server.stop()
        env.server.start()
        recorder.await("added MESSAGE_FILL")
        // Gives any further fill time to show up before the check.
        Thread.sleep(300)
        awaitUntil { true }
        assertEquals("one page before the held ones", (16..30).map { "m$it" }, texts(collection.getSucceededMessages()))
    }
}
