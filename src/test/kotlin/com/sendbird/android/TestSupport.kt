/*
 * Test helpers that connect the library to a local ChatServerStub and drive Robolectric's main
 * looper until asynchronous results arrive. ChatEnv starts the stub, creates channel-1 with
 * members me and other, and builds the context and managers for me. A test calls connect before
 * anything that needs the event stream, then builds a MessageCollection over a freshly fetched
 * channel and initializes it, while Recorder turns each handler callback into a string. Every
 * helper that waits polls through awaitUntil, so a result that never comes fails the test with
 * "timed out" instead of hanging. close disconnects and stops the stub, but the stub keeps its
 * state in memory.
 */
package com.sendbird.android

import android.os.Looper
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.MessageCollection
import com.sendbird.android.collection.MessageCollectionInitPolicy
import com.sendbird.android.collection.MessageContext
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.handler.MessageCollectionInitHandler
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.ConnectionConfig
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message.MessageManager
import com.sendbird.android.internal.network.commands.api.channel.group.GetGroupChannelRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.params.MessageListParams
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatServerStub

/** Runs the main looper, where results arrive, until [done] holds. */
fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is checked at the start of each pass, so a condition that never holds fails
    // after timeoutMs (10 000 ms by default). The 5 ms sleep gives the stub's HTTP threads time to
    // deliver between drains.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One more drain after done first holds runs whatever was already queued on the main looper,
    // so callbacks posted in the same round are not left pending.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The stand-in server with one channel, and the library's parts for user "me". */
class ChatEnv(useLocalCache: Boolean = true, hugeGapThreshold: Int = 100) {
    val server = ChatServerStub(hugeGapThreshold).start()
    val url = "channel-1"
    /**
     * The context points at server.apiHost, which exists only after start has picked a free port.
     * That is why server must be declared and started above this line.
     */
    val context = SendbirdContext(RuntimeEnvironment.getApplication(), server.apiHost, "me", useLocalCache, ConnectionConfig(2))
    val channelManager = ChannelManager(context)
    val messageManager = MessageManager(context, channelManager)

    init {
        // Runs after every property above is set, so channel-1 exists, with me and other both
        // joined, before any fetch or send.
        server.createChannel(url, "me", "other")
    }

    /**
     * Each message is sent as other, with texts m1 to mN. A nonzero parentId makes them replies,
     * which the stub leaves out of message lists unless reply_type is ALL. The ids come back in
     * send order and rise by one, for example [1, 2, 3] on a fresh stub.
     */
    fun send(count: Int, parentId: Long = 0): List<Long> = (1..count).map { server.sendMessage(url, "other", "m$it", parentMessageId = parentId) }

    fun connect() = apply {
        channelManager.connect()
        // Returns only once the stub has registered an events stream for me, so events emitted
        // after connect reach the library.
        awaitUntil { server.openStreams("me") > 0 }
    }

    fun fetchChannel(): GroupChannel {
        // If the request does not succeed, the cast to Response.Success throws ClassCastException,
        // which fails the test.
        val response = channelManager.requestQueue.send(GetGroupChannelRequest(url, false)).get() as Response.Success
        return channelManager.createOrUpdateChannel(ChannelType.GROUP, response.value.asJsonObject, true) as GroupChannel
    }

    /**
     * Every call fetches the channel again, so the collection starts from the stub's current name,
     * membership and last message.
     */
    fun collection(params: MessageListParams = MessageListParams(5, 5), startingPoint: Long = Long.MAX_VALUE) =
        MessageCollection(context, channelManager, messageManager, fetchChannel(), params, startingPoint)

    fun initialized(recorder: Recorder, params: MessageListParams = MessageListParams(5, 5)) =
        collection(params).also { initialize(it, recorder) }

    /** Initializes [collection] with a recording handler; returns the API result. */
    fun initialize(collection: MessageCollection, recorder: Recorder = Recorder()): List<BaseMessage> {
        // The handler is attached before initialize, so every callback from initialize onward is
        // recorded.
        collection.messageCollectionHandler = recorder
        var result: List<BaseMessage>? = null
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, object : MessageCollectionInitHandler {
            override fun onCacheResult(cachedList: List<BaseMessage>?, e: SendbirdException?) {}
            // Only the API result is kept and the cache result is ignored. A null apiResultList
            // leaves result null, so the wait below times out instead of returning.
            override fun onApiResult(apiResultList: List<BaseMessage>?, e: SendbirdException?) {
                result = apiResultList
            }
        })
        awaitUntil { result != null }
        return result!!
    }

    fun close() {
        // Disconnects the client first, then stops the stub, which closes every open event stream.
        channelManager.disconnect()
        server.stop()
    }
}

/** Records the collection's callbacks as "name source: texts". */
class Recorder : MessageCollectionHandler {
    /**
     * Each callback adds one line. For example, onMessagesAdded with texts m1 and m2 adds "added
     * <source>: m1, m2", joined with the default ", " separator.
     */
    val events = mutableListOf<String>()

    private fun record(name: String, context: MessageContext, messages: List<BaseMessage>) {
        events += "$name ${context.source}: ${messages.joinToString { it.message }}"
    }

    override fun onMessagesAdded(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) = record("added", context, messages)
    override fun onMessagesUpdated(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) = record("updated", context, messages)
    override fun onMessagesDeleted(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) = record("deleted", context, messages)
    /**
     * Channel callbacks carry no messages, so they read "channelUpdated <source>: " with nothing
     * after the colon.
     */
    override fun onChannelUpdated(context: MessageContext, channel: GroupChannel) = record("channelUpdated", context, emptyList())
    override fun onChannelDeleted(context: MessageContext, channelUrl: String) = record("channelDeleted", context, emptyList())
    /**
     * This callback has no context, so it records the bare word with no source.
     */
    override fun onHugeGapDetected() {
        events += "hugeGap"
    }

    /**
     * Matches by prefix against every event recorded so far, so an earlier matching event, even
     * one recorded before this call, ends the wait at once.
     */
    fun await(event: String) = awaitUntil { events.any { it.startsWith(event) } }
}
