/*
 * Gson-mapped thread summary of a parent message, and the event that carries a new summary for the
 * message named by targetMessageId.
 */
package com.sendbird.android.message

import com.sendbird.android.shadow.com.google.gson.annotations.SerializedName

class ThreadInfo(
    @SerializedName("reply_count") val replyCount: Int = 0,
    @SerializedName("last_replied_at") val lastRepliedAt: Long = 0,
    @SerializedName("updated_at") val updatedAt: Long = 0,
)

class ThreadInfoUpdateEvent(
    @SerializedName("target_message_id") val targetMessageId: Long = 0,
    @SerializedName("thread_info") val threadInfo: ThreadInfo = ThreadInfo(),
)
