/*
 * Keeps one channel instance per url and runs the server's event stream. readEvents, on the thread
 * that connect starts, treats each non-blank line as a JSON event. For each event it updates the
 * channel under channelLock, writes the change to the message cache and then calls every
 * subscribed handler, so handlers find the cache already updated. eventThread doubles as the stop
 * signal. A stream that had connected and then broke sends onReconnectStarted once, and
 * onReconnected when it opens again.
 */
package com.sendbird.android.internal.channel

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.internal.caching.ChannelCacheManager
import com.sendbird.android.internal.caching.MessageUpsertResult.UpsertType
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.RequestQueue
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReactionEvent
import com.sendbird.android.message.ThreadInfoUpdateEvent
import com.sendbird.android.message.UserMessage
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The channels and the server's event stream: [connect] reads the stream on a thread of its own,
 * keeps the cache up to date and hands each event to every subscribed handler; a broken stream is
 * retried with a short backoff.
 */
class ChannelManager(internal val context: SendbirdContext) {
    internal val requestQueue = RequestQueue(context)
    internal val channelCacheManager = ChannelCacheManager(context, this)
    internal val channelLock = ReentrantLock()
    /**
     * Keyed by subscriber id; subscribing again with the same id replaces the handler.
     */
    private val handlers = ConcurrentHashMap<String, InternalGroupChannelHandler>()

    @Volatile
    private var eventThread: Thread? = null

    internal fun subscribe(id: String, handler: InternalGroupChannelHandler) {
        handlers[id] = handler
    }

    internal fun unsubscribe(isInternal: Boolean, id: String) {
        // isInternal is not consulted; removal is by id alone.
        handlers.remove(id)
    }

    /** Updates the cached instance in place when there is one, so its holders see the change. */
    internal fun createOrUpdateChannel(channelType: ChannelType, json: JsonObject, saveToCache: Boolean): BaseChannel {
        // A missing channel_url makes this throw; for stream events, handleEvent logs that and
        // drops the line.
        val url = json["channel_url"].asString
        // A cached channel of another type is ignored and a new instance made, which replaces it
        // when saved.
        val channel = channelCacheManager.getChannelFromCache(url)?.takeIf { it.channelType == channelType }
            ?: if (channelType == ChannelType.GROUP) GroupChannel(url) else OpenChannel(url)
        channel.update(json)
        // With saveToCache false, a cached instance is still changed in place, just not stored
        // again.
        return if (saveToCache) channelCacheManager.upsertChannel(channel, true) else channel
    }

    @Synchronized
    fun connect() {
        // While a thread is registered, a second call does nothing. After disconnect it starts a
        // new thread, even if the old one has not yet ended.
        if (eventThread != null) return
        val thread = Thread(::readEvents, "chat-events").apply { isDaemon = true }
        eventThread = thread
        thread.start()
        channelCacheManager.messageSyncManager.start()
    }

    /** The stream's thread ends at the next line that the server sends. */
    @Synchronized
    fun disconnect() {
        eventThread = null
        channelCacheManager.messageSyncManager.stop()
    }

    private fun readEvents() {
        val self = Thread.currentThread()
        var connected = false
        var reconnecting = false
        var backoffMs = MIN_BACKOFF_MS
        // Runs until eventThread no longer names this thread, either after disconnect or after a
        // later connect registered another thread.
        while (eventThread === self) {
            try {
                RequestQueue.openConnection(context, "/v3/events", readTimeoutMs = 0).inputStream.bufferedReader().use { reader ->
                    connected = true
                    // connected is set on the first open and never cleared, so failures before any
                    // open retry without reconnect callbacks.
                    backoffMs = MIN_BACKOFF_MS
                    if (reconnecting) {
                        reconnecting = false
                        handlers.values.forEach { it.onReconnected() }
                    }
                    // The thread check before each line lets disconnect stop a stream that stays
                    // open.
                    reader.lineSequence().takeWhile { eventThread === self }.filter { it.isNotBlank() }.forEach(::handleEvent)
                }
            } catch (e: Exception) {
                Logger.dev(e)
            }
            if (eventThread !== self) break
            // Runs once per outage: reconnecting stays true through every failed retry until an
            // open succeeds. Channels are marked dirty before handlers hear of the outage.
            if (connected && !reconnecting) {
                reconnecting = true
                channelCacheManager.markChannelsDirty()
                handlers.values.forEach { it.onReconnectStarted() }
            }
            Thread.sleep(backoffMs)
            // Delays run 100, 200, 400, 800 and 1600 ms, then 2000 ms for each further try, and
            // reset to 100 after a successful open. A stream that the server closes normally also
            // waits before reopening.
            backoffMs = minOf(backoffMs * 2, MAX_BACKOFF_MS)
        }
    }

    /**
     * A failure in one line, such as bad JSON or a missing field, is logged, and only that line is
     * lost.
     */
    private fun handleEvent(line: String) = try {
        val event = JsonParser.parseString(line).asJsonObject
        val type = event["type"].asString
        if (type == "CHANNEL_DELETED") {
            val url = event["channel_url"].asString
            channelCacheManager.deleteChannel(url)
            handlers.values.forEach { it.onChannelDeleted(url, ChannelType.GROUP) }
        } else {
            // Every other event type must carry a channel object, which is applied even for types
            // that dispatch does not handle.
            val channel = channelLock.withLock { createOrUpdateChannel(ChannelType.GROUP, event["channel"].asJsonObject, true) }
            dispatch(type, event, channel)
        }
    } catch (e: Exception) {
        Logger.w(e)
    }

    private fun dispatch(type: String, event: JsonObject, channel: BaseChannel) {
        val cache = channelCacheManager
        val gson = BaseMessage.gson
        when (type) {
            "MESSAGE_RECEIVED" -> {
                val message = BaseMessage.fromJson(event["message"])
                val upsert = cache.upsertMessages(channel, listOf(message)).first().type
                // A message that replaced this client's pending or failed copy goes to onSent; any
                // other message, such as one from another member, goes to onMessageReceived.
                val sent = upsert == UpsertType.PENDING_TO_SUCCEEDED || upsert == UpsertType.FAILED_TO_SUCCEEDED
                handlers.values.forEach { if (sent) it.onSent(channel, message) else it.onMessageReceived(channel, message) }
            }
            "MESSAGE_UPDATED" -> {
                val message = BaseMessage.fromJson(event["message"])
                cache.upsertMessages(channel, listOf(message))
                handlers.values.forEach { it.onUpdated(channel, message) }
            }
            "MESSAGE_DELETED" -> {
                val messageId = event["message_id"].asLong
                cache.deleteMessagesByIds(channel.url, listOf(messageId))
                handlers.values.forEach { it.onMessageDeleted(channel, messageId) }
            }
            "REACTION_UPDATED" -> {
                val reaction = gson.fromJson(event, ReactionEvent::class.java)
                // Handlers are told even when no cached message changed.
                cache.updateMessage(channel, reaction.messageId) { it.applyReactionEvent(reaction) }
                handlers.values.forEach { it.onReactionUpdated(channel, reaction) }
            }
            "THREAD_INFO_UPDATED" -> {
                val threadInfo = gson.fromJson(event, ThreadInfoUpdateEvent::class.java)
                cache.updateMessage(channel, threadInfo.targetMessageId) { it.applyThreadInfoUpdateEvent(threadInfo) }
                handlers.values.forEach { it.onThreadInfoUpdated(channel, threadInfo) }
            }
            "POLL_UPDATED" -> {
                val poll = gson.fromJson(event, PollUpdateEvent::class.java)
                cache.updateMessage(channel, poll.messageId) { (it as? UserMessage)?.applyPollUpdateEvent(poll) ?: false }
                handlers.values.forEach { it.onPollUpdated(poll) }
            }
            "POLL_VOTED" -> {
                val vote = gson.fromJson(event, PollVoteEvent::class.java)
                cache.updateMessage(channel, vote.messageId) { (it as? UserMessage)?.applyPollVoteEvent(vote) ?: false }
                handlers.values.forEach { it.onPollVoted(vote) }
            }
            "CHANNEL_CHANGED" -> handlers.values.forEach { it.onChannelChanged(channel) }
        }
    }

    private companion object {
        const val MIN_BACKOFF_MS = 100L
        const val MAX_BACKOFF_MS = 2_000L
    }
}
