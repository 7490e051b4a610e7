package com.sendbird.android.internal.message

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.MessageChunk
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReplyType
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.params.MessagePayloadFilter
import java.util.concurrent.FutureTask

/**
 * Copies one channel's messages from the server into the local cache, page by page, and widens
 * the channel's message chunk: forward until it reaches the last message, back until the first.
 * [loops] is (pages back, pages forward), -1 meaning until done.
 */
internal class MessageSync(
    private val context: SendbirdContext,
    val channel: GroupChannel,
    private val channelManager: ChannelManager,
    private val loops: Pair<Int, Int> = -1 to -1,
    private val fetchCount: Int = 100,
) : Comparable<MessageSync> {
    private val messageManager = MessageManager(context, channelManager)
    /**
     * All reply types, with parent info and poll details, so the cached copies carry full
     * payloads.
     */
    private val params = MessageListParams(replyType = ReplyType.ALL, messagePayloadFilter = MessagePayloadFilter(true, true))

    /**
     * Volatile, so a dispose is seen by the backward thread as well.
     */
    @Volatile
    private var disposed = false

    @Volatile
    private var prioritizedAt = 0L

    /** Puts this sync before every one prioritized earlier or not at all. */
    fun prioritize() {
        // nanoTime only grows, so a later call gives a larger value; 0 means never prioritized.
        prioritizedAt = System.nanoTime()
    }

    /** Stops the sync before its next page. */
    fun dispose() {
        disposed = true
    }

    fun isLive(): Boolean = !disposed

    /**
     * Ordered by prioritizedAt alone; a never-prioritized sync holds 0, the lowest value.
     */
    override fun compareTo(other: MessageSync): Int = prioritizedAt.compareTo(other.prioritizedAt)

    /** With two API calls, the two directions run at once. */
    fun run(apiCallCount: Int) {
        if (channel.messageChunk == null) {
            // No last message gives Long.MAX_VALUE, so the first page is the channel's newest
            // messages.
            val ts = channel.lastMessage?.createdAt ?: Long.MAX_VALUE
            // An empty channel gets no chunk, and nothing more is synced.
            val page = fetch(ts, fetchCount, 0).ifEmpty { return }
            // Messages at [ts] do not count. With fetchCount 100, 60 older messages mean the first
            // message is reached, so prevSyncDone starts true.
            val older = page.count { it.createdAt < ts }
            channel.messageChunk = MessageChunk(page.first().createdAt, page.last().createdAt, older < fetchCount)
        }
        if (apiCallCount >= 2) {
            // Backward runs on its own thread and forward on this one. get() waits for both and
            // rethrows a backward failure wrapped in ExecutionException.
            val back = FutureTask { syncBack() }
            Thread(back, "m-sync-back").start()
            syncForward()
            back.get()
        } else {
            syncForward()
            syncBack()
        }
    }

    private fun syncForward() {
        var pages = 0
        // pages counts only when a limit is set. With loops (2, 3), forward fetches at most 3
        // pages.
        while (!disposed && (loops.second < 0 || pages++ < loops.second)) {
            val chunk = channel.messageChunk ?: return
            // Stops once the chunk reaches the last message. With no last message, that is at
            // once.
            if (chunk.latestTs >= (channel.lastMessage?.createdAt ?: 0L)) return
            // The fetch includes latestTs, so the message there comes back again; only strictly
            // newer ones move the edge.
            val newer = fetch(chunk.latestTs, 0, fetchCount).filter { it.createdAt > chunk.latestTs }
            newer.lastOrNull()?.let { chunk.latestTs = it.createdAt }
            // A short page means nothing newer is left.
            if (newer.size < fetchCount) return
        }
    }

    private fun syncBack() {
        var pages = 0
        while (!disposed && (loops.first < 0 || pages++ < loops.first)) {
            val chunk = channel.messageChunk ?: return
            if (chunk.prevSyncDone) return
            // As forward: only strictly older messages move oldestTs.
            val older = fetch(chunk.oldestTs, fetchCount, 0).filter { it.createdAt < chunk.oldestTs }
            older.firstOrNull()?.let { chunk.oldestTs = it.createdAt }
            // A short page means the first message is reached; later syncs then skip this
            // direction.
            if (older.size < fetchCount) chunk.prevSyncDone = true
        }
    }

    private fun fetch(ts: Long, prevLimit: Int, nextLimit: Int): List<BaseMessage> =
        messageManager.getMessages(channel.url, ts, prevLimit, nextLimit, true, params).also {
            // Each page is in the cache before the chunk is widened, so the chunk never covers
            // uncached messages.
            channelManager.channelCacheManager.upsertMessages(channel, it)
        }

    override fun toString(): String = "MessageSync(channel=${channel.url}, loops=$loops, prioritized=${prioritizedAt > 0}, live=${isLive()})"

    companion object {
        /** A fresh copy of [other], to run again later. */
        fun from(other: MessageSync): MessageSync =
            MessageSync(other.context, other.channel, other.channelManager, other.loops, other.fetchCount).also {
                // The copy keeps the priority, so it holds its place in the order.
                it.prioritizedAt = other.prioritizedAt
            }
    }
}
