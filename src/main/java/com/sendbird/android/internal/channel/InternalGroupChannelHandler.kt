/*
 * Receives a group channel's live events: new, sent, updated and deleted messages, reaction,
 * thread-info and poll changes, channel changes and deletions, and the start and end of a
 * reconnect. Only onMessageReceived must be implemented. Every other callback does nothing by
 * default, so a subclass overrides only the events it handles.
 */
package com.sendbird.android.internal.channel

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReactionEvent
import com.sendbird.android.message.ThreadInfoUpdateEvent
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent

/** The server's events and the event stream's reconnects, as ChannelManager hands them on. */
internal abstract class InternalGroupChannelHandler {
    /**
     * This is the one callback that every subclass has to implement.
     */
    abstract fun onMessageReceived(channel: BaseChannel, message: BaseMessage)

    /** The server's copy of a message that this user sent. */
    open fun onSent(channel: BaseChannel, message: BaseMessage) {}
    open fun onUpdated(channel: BaseChannel, message: BaseMessage) {}
    open fun onMessageDeleted(channel: BaseChannel, msgId: Long) {}
    open fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {}
    open fun onThreadInfoUpdated(channel: BaseChannel, threadInfoUpdateEvent: ThreadInfoUpdateEvent) {}
    open fun onPollUpdated(event: PollUpdateEvent) {}
    open fun onPollVoted(event: PollVoteEvent) {}
    open fun onChannelChanged(channel: BaseChannel) {}
    open fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {}
    /**
     * Comes before onReconnected, which marks the end of the same reconnect.
     */
    open fun onReconnectStarted() {}
    open fun onReconnected() {}
}
