/*
 * Gson-mapped poll data and the two events that change it: PollUpdateEvent carries a whole poll to
 * replace a held one, while PollVoteEvent carries only new vote counts keyed by option id.
 */
package com.sendbird.android.poll

import com.sendbird.android.shadow.com.google.gson.annotations.SerializedName

class Poll(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("updated_at") val updatedAt: Long = 0,
    @SerializedName("options") var options: List<PollOption> = emptyList(),
)

/**
 * applyPollVoteEvent in UserMessage writes voteCount and updatedAt in place, and compares
 * updatedAt to skip older vote events.
 */
class PollOption(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("text") val text: String = "",
    @SerializedName("vote_count") var voteCount: Int = 0,
    @SerializedName("updated_at") var updatedAt: Long = 0,
)

class PollUpdateEvent(
    @SerializedName("message_id") val messageId: Long = 0,
    @SerializedName("poll") val poll: Poll = Poll(),
)

/** New vote counts by option id, as of [ts]. */
class PollVoteEvent(
    @SerializedName("message_id") val messageId: Long = 0,
    @SerializedName("poll_id") val pollId: Long = 0,
    @SerializedName("ts") val ts: Long = 0,
    @SerializedName("vote_counts") val voteCounts: Map<Long, Int> = emptyMap(),
)
