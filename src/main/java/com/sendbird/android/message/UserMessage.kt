package com.sendbird.android.message

import com.sendbird.android.params.MessagePayloadFilter
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent
import com.sendbird.android.shadow.com.google.gson.annotations.SerializedName

class UserMessage internal constructor() : BaseMessage() {
    @SerializedName("poll")
    var poll: Poll? = null
        internal set

    /** Takes the event's poll when it is this message's and newer; true when it changed. */
    fun applyPollUpdateEvent(event: PollUpdateEvent): Boolean {
        // A message without a poll ignores every poll event.
        val current = poll ?: return false
        // An equal updatedAt counts as stale, so replaying the same event reports no change.
        if (event.poll.id != current.id || event.poll.updatedAt <= current.updatedAt) return false
        poll = event.poll
        return true
    }

    /** Sets the vote counts of the options that the event is newer for; true when a count changed. */
    fun applyPollVoteEvent(event: PollVoteEvent): Boolean {
        val current = poll ?: return false
        if (event.pollId != current.id) return false
        // Each option is judged by its own updatedAt, so one vote event can update some options
        // and skip others.
        return current.options.filter { option ->
            val count = event.voteCounts[option.id]
            count != null && event.ts > option.updatedAt && count != option.voteCount
        }.onEach { option ->
            option.voteCount = event.voteCounts.getValue(option.id)
            option.updatedAt = event.ts
        }.isNotEmpty()
    }

    override fun filterMessagePayload(filter: MessagePayloadFilter) {
        super.filterMessagePayload(filter)
        // The poll stays but loses its options, so later vote events find nothing to update.
        if (!filter.includePollDetails) poll?.options = emptyList()
    }
}
