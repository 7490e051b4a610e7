/*
 * Turns the message API's JSON into models. Each method builds a request and sends it through the
 * channel manager's request queue. It then blocks on the returned future and reads fields out of
 * the JSON object; a Failure is rethrown as its SendbirdException. ChangeLogsResult and
 * GapCheckResult carry the parsed pages back to the repository. isEnabled lets callers skip work
 * on an executor that has been shut down.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.internal.caching.MessageUpsertResult
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.commands.api.GetRequest
import com.sendbird.android.internal.network.commands.api.message.GetMessageChangeLogsRequest
import com.sendbird.android.internal.network.commands.api.message.GetMessageGapRequest
import com.sendbird.android.internal.network.commands.api.message.GetMessageListRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.params.GapCheckParams
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject
import java.util.concurrent.ExecutorService

/**
 * Holds the edited messages, the ids of deleted messages, whether more pages follow, and the token
 * for the next page. The token is null when the server sent none.
 */
internal class ChangeLogsResult(val updated: List<BaseMessage>, val deleted: List<Long>, val hasMore: Boolean, val token: String?)

/**
 * MessageManager leaves upsertResults empty. The repository fills it in with copy after storing
 * both pages.
 */
internal data class GapCheckResult(
    val prevMessages: List<BaseMessage>,
    val prevHasMore: Boolean,
    val nextMessages: List<BaseMessage>,
    val nextHasMore: Boolean,
    val upsertResults: List<MessageUpsertResult> = emptyList(),
)

/**
 * Returns false once shutdown has been called, so callers skip a submit that the executor would
 * reject.
 */
internal fun ExecutorService.isEnabled(): Boolean = !isShutdown && !isTerminated

/** The message API calls, each blocking its thread and parsed into models; a failure throws. */
class MessageManager(context: SendbirdContext, private val channelManager: ChannelManager) {
    internal fun getMessages(
        channelUrl: String,
        ts: Long,
        prevLimit: Int,
        nextLimit: Int,
        inclusive: Boolean,
        params: MessageListParams,
    ): List<BaseMessage> = call(GetMessageListRequest(channelUrl, ts, prevLimit, nextLimit, inclusive, params))["messages"].toMessages()

    internal fun getMessageChangeLogs(channelUrl: String, token: String?, ts: Long): ChangeLogsResult {
        val json = call(GetMessageChangeLogsRequest(channelUrl, token, ts))
        // A missing or JSON-null "next" both give a null token. A missing "deleted" or "has_more"
        // field makes the parse throw.
        return ChangeLogsResult(
            json["updated"].toMessages(),
            json["deleted"].asJsonArray.map { it.asLong },
            json["has_more"].asBoolean,
            json["next"]?.takeIf { !it.isJsonNull }?.asString,
        )
    }

    /** null when the server finds a huge gap. */
    internal fun checkHugeGap(gap: GapCheckParams, params: MessageListParams): GapCheckResult? {
        val json = call(GetMessageGapRequest(gap, params))
        // A huge gap returns before either message list is parsed.
        if (json["is_huge_gap"].asBoolean) return null
        return GapCheckResult(
            json["prev_messages"].toMessages(),
            json["prev_hasmore"].asBoolean,
            json["next_messages"].toMessages(),
            json["next_hasmore"].asBoolean,
        )
    }

    /**
     * Blocks the calling thread until the queue's future completes, so every public method here
     * must run off the main thread.
     */
    private fun call(request: GetRequest): JsonObject = when (val response = channelManager.requestQueue.send(request).get()) {
        is Response.Success -> response.value.asJsonObject
        is Response.Failure -> throw response.e
    }

    /**
     * Each array entry goes through BaseMessage.fromJson. An element that is not a JSON array
     * fails the cast and throws.
     */
    private fun Any.toMessages(): List<BaseMessage> = (this as JsonArray).map { BaseMessage.fromJson(it) }
}
