/*
 * Builds the query paths for the three message GETs under a group channel's messages path: a page
 * around a timestamp, changelogs, and a gap check. queryOf leaves out null values and URL-encodes
 * the rest. Booleans and enum names are written as text.
 */
package com.sendbird.android.internal.network.commands.api.message

import com.sendbird.android.internal.network.commands.api.GetRequest
import com.sendbird.android.internal.network.commands.api.queryOf
import com.sendbird.android.internal.network.commands.api.urlEncoded
import com.sendbird.android.params.GapCheckParams
import com.sendbird.android.params.MessageListParams

/**
 * The gap request appends _gap to this path, which makes it .../messages_gap rather than a
 * sub-path.
 */
private fun messagesPath(channelUrl: String) = "/v3/group_channels/${channelUrl.urlEncoded()}/messages"

/** The newest [prevLimit] messages before [ts], the oldest [nextLimit] after it, and with [inclusive] those at it. */
internal class GetMessageListRequest(
    channelUrl: String,
    ts: Long,
    prevLimit: Int,
    nextLimit: Int,
    inclusive: Boolean,
    params: MessageListParams,
) : GetRequest {
    /**
     * Example: ts 1000, prevLimit 20, nextLimit 0 and inclusive true give
     * ?message_ts=1000&prev_limit=20&next_limit=0&include=true, followed by the reply type and the
     * two payload flags.
     */
    override val url = messagesPath(channelUrl) + queryOf(
        "message_ts" to ts,
        "prev_limit" to prevLimit,
        "next_limit" to nextLimit,
        "include" to inclusive,
        "reply_type" to params.replyType.name,
        "include_parent_message_info" to params.messagePayloadFilter.includeParentMessageInfo,
        "include_poll_details" to params.messagePayloadFilter.includePollDetails,
    )
}

/** Message edits and deletions after [token], or without one after [ts]. */
internal class GetMessageChangeLogsRequest(channelUrl: String, token: String?, ts: Long) : GetRequest {
    /**
     * Only one of token and change_ts is sent, and a token takes precedence over ts.
     */
    override val url = messagesPath(channelUrl) + "/changelogs" +
        if (token != null) queryOf("token" to token) else queryOf("change_ts" to ts)
}

internal class GetMessageGapRequest(gap: GapCheckParams, params: MessageListParams) : GetRequest {
    /**
     * Sends the bounds and cached counts on each side of the gap, plus the page sizes for the
     * messages to return when the gap is not huge.
     */
    override val url = messagesPath(gap.channelUrl) + "_gap" + queryOf(
        "prev_start_ts" to gap.prevStartTs,
        "prev_end_ts" to gap.prevEndTs,
        "prev_cache_count" to gap.prevCount,
        "next_start_ts" to gap.nextStartTs,
        "next_end_ts" to gap.nextEndTs,
        "next_cache_count" to gap.nextCount,
        "prev_limit" to params.previousResultSize,
        "next_limit" to params.nextResultSize,
        "reply_type" to params.replyType.name,
    )
}
