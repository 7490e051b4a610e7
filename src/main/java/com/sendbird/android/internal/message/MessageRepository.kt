/*
 * Serves a collection's message pages. Reads go either to the channel cache manager, filtered by
 * the list params, or to MessageManager. Server pages are upserted into the cache before they
 * return, together with their upsert results. loadNext and loadPrevious choose between the two
 * using the channel's message chunk, which is the range the background sync has stored. Changelogs
 * run on a private single-thread worker; dispose shuts it down, and after that requestChangeLogs
 * does nothing.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageChangeLogsHandler
import com.sendbird.android.internal.caching.MessageUpsertResult
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.handler.TokenDataSource
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.CancelableExecutorService
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.params.GapCheckParams
import com.sendbird.android.params.MessageListParams

/**
 * A collection's loads: from the local cache, or from the server with each page stored in the
 * cache; [loadNext] and [loadPrevious] pick the cache when the message sync has covered the page.
 */
internal class MessageRepository(
    context: SendbirdContext,
    private val channel: GroupChannel,
    private val params: MessageListParams,
    private val channelManager: ChannelManager,
    private val messageManager: MessageManager,
) {
    /**
     * fromCache tells the caller the page came from local storage. Server pages carry the results
     * of storing them instead.
     */
    class RepoResult(
        val messages: List<BaseMessage>,
        val upsertResults: List<MessageUpsertResult> = emptyList(),
        val fromCache: Boolean = false,
    )

    private val cache = channelManager.channelCacheManager
    /**
     * With a single thread, changelog requests from this repository run one at a time, in the
     * order they were submitted.
     */
    private val changeLogWorker = CancelableExecutorService.newSingleThreadExecutor("mr-cl")

    /**
     * Inclusive, so messages created exactly at ts are returned as well.
     */
    fun loadPreviousAndNextFromCache(ts: Long): List<BaseMessage> = fromCache(ts, params.previousResultSize, params.nextResultSize)

    /** Every cached message after [ts]. */
    fun loadNextFromCacheUntilEnd(ts: Long): List<BaseMessage> = fromCache(ts, 0, -1, false)

    /**
     * Always asks the server, even when the chunk covers ts, and still writes the page into the
     * cache.
     */
    fun loadPreviousAndNextWithoutCache(ts: Long) = fromServer(ts, params.previousResultSize, params.nextResultSize)

    /**
     * A prevLimit of 0 means only messages at or after ts come back.
     */
    fun loadNextWithoutCache(ts: Long, size: Int) = fromServer(ts, 0, size)

    fun loadPreviousWithoutCache(ts: Long, size: Int) = fromServer(ts, size, 0)

    /**
     * Exclusive, so messages created exactly at ts are left out of the page.
     */
    fun fillNextGap(ts: Long) = fromServer(ts, 0, params.nextResultSize, false)

    fun fillPreviousGap(ts: Long) = fromServer(ts, params.previousResultSize, 0, false)

    fun loadNext(ts: Long): RepoResult {
        val chunk = channel.messageChunk
        // The cache is used only when ts lies inside the synced chunk. Example: the chunk ends at
        // 500 and the last message was created at 500, so reachesEnd is true and the cached page
        // is used even if it is short. With no lastMessage the bound is 0, so any chunk reaches
        // the end. Otherwise the cached page must count as full by
        // params.countExceptSameTsMessages.
        if (chunk != null && ts in chunk.oldestTs..chunk.latestTs) {
            val cached = fromCache(ts, 0, params.nextResultSize)
            val reachesEnd = chunk.latestTs >= (channel.lastMessage?.createdAt ?: 0L)
            if (reachesEnd || params.countExceptSameTsMessages(cached, ts) >= params.nextResultSize) {
                return RepoResult(cached, fromCache = true)
            }
        }
        return fromServer(ts, 0, params.nextResultSize)
    }

    fun loadPrevious(ts: Long): RepoResult {
        val chunk = channel.messageChunk
        if (chunk != null && ts in chunk.oldestTs..chunk.latestTs) {
            val cached = fromCache(ts, params.previousResultSize, 0)
            // prevSyncDone is set by the sync once an older page comes back short, so a short
            // cached page here is already complete.
            if (chunk.prevSyncDone || params.countExceptSameTsMessages(cached, ts) >= params.previousResultSize) {
                return RepoResult(cached, fromCache = true)
            }
        }
        return fromServer(ts, params.previousResultSize, 0)
    }

    /** (true, null) for a huge gap; else the gap's first pages, stored in the cache. */
    @Throws(SendbirdException::class)
    fun checkHugeGap(gap: GapCheckParams): Pair<Boolean, GapCheckResult?> {
        // A huge gap returns (true, null) without touching the cache.
        val result = messageManager.checkHugeGap(gap, params) ?: return true to null
        // Both pages are stored in one upsert, and the results go back on the copied result.
        val upsertResults = cache.upsertMessages(channel, result.prevMessages + result.nextMessages)
        return false to result.copy(upsertResults = upsertResults)
    }

    /**
     * Pages through the changelogs off the caller's thread, from the token or else the default
     * timestamp; a rejected token is dropped and the pages start again from the timestamp.
     */
    fun requestChangeLogs(tokenSource: TokenDataSource, handler: MessageChangeLogsHandler) {
        // A disposed repository drops the request silently.
        if (!changeLogWorker.isEnabled()) return
        changeLogWorker.submit {
            try {
                // The start time, not the end time, is what gets stored as the sync time, and only
                // after every page succeeds.
                val startedAt = System.currentTimeMillis()
                var token = tokenSource.token
                while (true) {
                    val result = try {
                        messageManager.getMessageChangeLogs(channel.url, token, tokenSource.defaultTimestamp)
                    } catch (e: SendbirdException) {
                        // A failure without a token has no fallback. It escapes to the outer
                        // catch, so the sync time is not updated.
                        if (token == null) throw e
                        Logger.dev("changelog token rejected: ${e.code}")
                        // Once the token is dropped, the loop asks again from defaultTimestamp. If
                        // that request fails too, the throw above ends the loop.
                        tokenSource.invalidateToken()
                        token = null
                        continue
                    }
                    // The cache is changed before the handler hears about the page.
                    cache.upsertMessages(channel, result.updated)
                    cache.deleteMessagesByIds(channel.url, result.deleted)
                    handler.onResult(result.updated, result.deleted, result.token)
                    token = result.token
                    if (!result.hasMore) break
                }
                // Reached only when every page was fetched and stored.
                channel.lastSyncedChangeLogTs.set(startedAt)
            } catch (e: Exception) {
                // Every failure is only logged, including an interrupt from dispose, and the
                // handler is not told.
                Logger.dev(e)
            }
        }
    }

    fun dispose() {
        // Interrupts a running changelog task and makes later requestChangeLogs calls return
        // early.
        changeLogWorker.shutdownNow()
    }

    /**
     * Cached rows that don't match this collection's params are dropped after loading, so a page
     * may come back shorter than the limits.
     */
    private fun fromCache(ts: Long, prevLimit: Int, nextLimit: Int, inclusive: Boolean = true): List<BaseMessage> =
        cache.loadMessages(channel.url, ts, prevLimit, nextLimit, inclusive).filter(params::belongsTo)

    /**
     * Every server page is upserted. Callers can use the results to find messages that went from
     * pending or failed to sent.
     */
    private fun fromServer(ts: Long, prevLimit: Int, nextLimit: Int, inclusive: Boolean = true): RepoResult {
        val messages = messageManager.getMessages(channel.url, ts, prevLimit, nextLimit, inclusive, params)
        return RepoResult(messages, cache.upsertMessages(channel, messages))
    }
}
