/*
 * Gson-mapped reaction data: a Reaction holds the users who reacted with one key, and a
 * ReactionEvent carries one user's add or delete of a key on a message.
 */
package com.sendbird.android.message

import com.sendbird.android.shadow.com.google.gson.annotations.SerializedName

class Reaction(
    @SerializedName("key") val key: String = "",
    @SerializedName("user_ids") val userIds: MutableList<String> = mutableListOf(),
    @SerializedName("updated_at") var updatedAt: Long = 0,
)

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor.
 */
class ReactionEvent(
    @SerializedName("message_id") val messageId: Long = 0,
    @SerializedName("key") val key: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("operation") val operation: Operation = Operation.ADD,
    @SerializedName("updated_at") val updatedAt: Long = 0,
) {
    enum class Operation { ADD, DELETE }
}
