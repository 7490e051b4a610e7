package com.sendbird.android.channel

import com.sendbird.android.message.BaseMessage

/**
 * A time range whose messages are all in the local cache; [prevSyncDone] once it reaches the
 * channel's first message.
 */
internal class MessageChunk(var oldestTs: Long, var latestTs: Long, var prevSyncDone: Boolean = false) {
    /**
     * Both bounds are inclusive; an empty list counts as contained, since all is true on no
     * elements.
     */
    fun contains(messages: List<BaseMessage>): Boolean = messages.all { it.createdAt in oldestTs..latestTs }

    override fun toString(): String = "MessageChunk($oldestTs..$latestTs, prevSyncDone=$prevSyncDone)"
}
