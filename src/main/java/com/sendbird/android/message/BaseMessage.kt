/*
 * Models a message and applies live changes to it. Gson fills the fields by their serialized
 * names. Reactions, thread info and parent info change only through the apply methods. Each of
 * those ignores events for another message or older than what it holds, and reports whether it
 * changed anything. equals and hashCode give identity in SortedMessageList. clone makes an
 * independent copy by a round trip through the shared Gson.
 */
package com.sendbird.android.message

import com.sendbird.android.internal.utils.HashUtils
import com.sendbird.android.params.MessagePayloadFilter
import com.sendbird.android.shadow.com.google.gson.Gson
import com.sendbird.android.shadow.com.google.gson.GsonBuilder
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.annotations.SerializedName

/**
 * A message of a channel, read from the server's JSON or the local cache's with [gson]. Equal by
 * message id, or by request id while it is unsent.
 */
open class BaseMessage internal constructor() {
    /**
     * A value of 0 means no id yet, and equals then falls back to requestId.
     */
    @SerializedName("message_id")
    var messageId: Long = 0
        internal set

    @SerializedName("req_id")
    var requestId: String = ""
        internal set

    @SerializedName("channel_url")
    var channelUrl: String = ""
        internal set

    /**
     * The sort key for SortedMessageList, and the time used by the cache and sync windows.
     */
    @SerializedName("created_at")
    var createdAt: Long = 0
        internal set

    /**
     * applyParentMessage compares this field so that only a newer parent copy replaces the held
     * one.
     */
    @SerializedName("updated_at")
    var updatedAt: Long = 0
        internal set

    @SerializedName("message")
    var message: String = ""
        internal set

    /**
     * Stays SUCCEEDED when the JSON has no sending status.
     */
    @SerializedName("sending_status")
    var sendingStatus: SendingStatus = SendingStatus.SUCCEEDED
        internal set

    @SerializedName("parent_message_id")
    var parentMessageId: Long = 0
        internal set

    /**
     * applyParentMessage sets this to a clone, so it is never the parent object itself.
     * filterMessagePayload can clear it.
     */
    @SerializedName("parent_message_info")
    var parentMessage: BaseMessage? = null
        private set

    /**
     * Guarded by its own monitor. reactions hands out a snapshot list, so callers never iterate
     * over it while it changes.
     */
    @SerializedName("reactions")
    private val _reactions: MutableList<Reaction> = mutableListOf()
    val reactions: List<Reaction>
        get() = synchronized(_reactions) { _reactions.toList() }

    @SerializedName("thread_info")
    var threadInfo: ThreadInfo? = null
        private set

    @SerializedName("metaarray")
    var metaArrays: List<MessageMetaArray> = emptyList()
        get() = field.filterNotNull() // Gson keeps the entries that the adapter could not read as null
        internal set

    /** Applies a reaction unless it is older than the message's; true when it changed the message. */
    fun applyReactionEvent(event: ReactionEvent): Boolean = synchronized(_reactions) {
        if (event.messageId != messageId) return false
        // An unknown key gets a new empty Reaction. The cleanup below removes it again if the
        // event added nobody.
        val reaction = _reactions.find { it.key == event.key } ?: Reaction(event.key).also { _reactions += it }
        // An event older than the reaction's updatedAt changes nothing, while an equal time still
        // applies. Example: updatedAt 100 and an ADD at 90 give false. ADD counts only a new user,
        // and a removal counts only a user who was present.
        val changed = event.updatedAt >= reaction.updatedAt && if (event.operation == ReactionEvent.Operation.ADD) {
            event.userId !in reaction.userIds && reaction.userIds.add(event.userId)
        } else {
            reaction.userIds.remove(event.userId)
        }
        if (changed) reaction.updatedAt = event.updatedAt
        // Reactions left with no users are dropped.
        _reactions.removeAll { it.userIds.isEmpty() }
        return changed
    }

    fun applyThreadInfoUpdateEvent(event: ThreadInfoUpdateEvent): Boolean {
        if (event.targetMessageId != messageId) return false
        // Only strictly newer thread info is taken. With none held, the Long.MIN_VALUE floor lets
        // the first one in.
        if (event.threadInfo.updatedAt <= (threadInfo?.updatedAt ?: Long.MIN_VALUE)) return false
        threadInfo = event.threadInfo
        return true
    }

    /** Copies [parent] in as this reply's parent info, unless it is no newer than the one held. */
    internal fun applyParentMessage(parent: BaseMessage): Boolean {
        // The parent must be the one this reply points to by parentMessageId.
        if (parent.messageId != parentMessageId) return false
        if (parent.updatedAt <= (parentMessage?.updatedAt ?: Long.MIN_VALUE)) return false
        // Cloned so later changes to the parent object don't reach this reply.
        parentMessage = clone(parent)
        return true
    }

    /**
     * True only when thread info exists and its reply count is above 0.
     */
    internal fun hasChildMessages(): Boolean = (threadInfo?.replyCount ?: 0) > 0

    internal open fun filterMessagePayload(filter: MessagePayloadFilter) {
        if (!filter.includeParentMessageInfo) parentMessage = null
    }

    fun summarizedToString(): String =
        "${javaClass.simpleName}(messageId=$messageId, requestId=$requestId, createdAt=$createdAt, sendingStatus=$sendingStatus)"

    override fun toString(): String = "${summarizedToString()}: $message"

    override fun equals(other: Any?): Boolean {
        if (other !is BaseMessage) return false
        // Once either side has an id, ids decide. Example: two messages with id 0 and the same
        // request id are equal, but id 5 never equals an id-0 message, whatever the request ids.
        return if (messageId > 0 || other.messageId > 0) messageId == other.messageId else requestId == other.requestId
    }

    /**
     * Hashes the same key that equals compares for a message with or without an id.
     */
    override fun hashCode(): Int = if (messageId > 0) HashUtils.generateHashCode(messageId) else HashUtils.generateHashCode(requestId)

    companion object {
        // Shared by fromJson, toJson and clone, so all three read and write the same field names.
        internal val gson: Gson = GsonBuilder()
            .registerTypeAdapter(MessageMetaArray::class.java, MessageMetaArray.MessageMetaArrayAdapter())
            .create()

        // Always builds a UserMessage, whatever the JSON holds.
        internal fun fromJson(json: JsonElement): BaseMessage = gson.fromJson(json, UserMessage::class.java)

        internal fun toJson(message: BaseMessage): String = gson.toJson(message)

        // Copies through a JSON tree into the message's runtime class; null gives null.
        fun clone(message: BaseMessage?): BaseMessage? = message?.let { gson.fromJson(gson.toJsonTree(it), it.javaClass) }
    }
}
