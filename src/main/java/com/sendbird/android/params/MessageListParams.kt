package com.sendbird.android.params

import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReplyType

/**
 * Both flags default to false, so parent info and poll options are dropped unless asked for.
 */
class MessagePayloadFilter(
    var includeParentMessageInfo: Boolean = false,
    var includePollDetails: Boolean = false,
)

/**
 * A parentMessageId of zero or less marks a top-level message. For example, with ts 30, messages
 * at 10, 20 and 30 count as 2 towards a full page.
 */
class MessageListParams(
    var previousResultSize: Int = 20,
    var nextResultSize: Int = 20,
    var reverse: Boolean = false,
    var replyType: ReplyType = ReplyType.NONE,
    var messagePayloadFilter: MessagePayloadFilter = MessagePayloadFilter(),
) {
    /** Thread replies belong to the list only when replyType asks for them. */
    internal fun belongsTo(message: BaseMessage): Boolean =
        replyType == ReplyType.ALL || message.parentMessageId <= 0

    /** Messages at [ts] itself don't count towards a full page. */
    internal fun countExceptSameTsMessages(messages: List<BaseMessage>, ts: Long): Int =
        messages.count { it.createdAt != ts }
}
