/*
 * Shared types for collections: the source tag that reaches the app in MessageContext, the
 * lifecycle states with their progress tests, a batch of cache upsert results, and bounds for
 * sorted message lists.
 */
package com.sendbird.android.collection

import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus

const val ERROR_COLLECTION_ALREADY_INITIALIZED = 800700

enum class CollectionEventSource {
    EVENT_MESSAGE_RECEIVED,
    EVENT_MESSAGE_SENT,
    EVENT_MESSAGE_UPDATED,
    EVENT_MESSAGE_DELETED,
    EVENT_REACTION_UPDATED,
    EVENT_THREAD_INFO_UPDATED,
    EVENT_POLL_UPDATED,
    EVENT_POLL_VOTED,
    EVENT_CHANNEL_CHANGED,
    EVENT_CHANNEL_DELETED,
    CHANNEL_CHANGELOG,
    MESSAGE_CHANGELOG,
    MESSAGE_FILL,
    LOCAL_MESSAGE_PENDING_CREATED,
    LOCAL_MESSAGE_FAILED,
    LOCAL_MESSAGE_CANCELED,
    LOCAL_MESSAGE_RESEND_STARTED,
}

class MessageContext(val source: CollectionEventSource, val messagesSendingStatus: SendingStatus = SendingStatus.NONE)

enum class MessageCollectionInitPolicy { CACHE_AND_REPLACE_BY_API }

internal enum class UpdateAction { ADD, UPDATE, DELETE, NONE }

internal enum class CollectionLifecycle {
    CREATED, INITIALIZE_STARTED, INITIALIZED_CACHE, INITIALIZED, DISPOSED;

    /**
     * True for INITIALIZE_STARTED and both later init states. False for CREATED and DISPOSED, so a
     * disposed collection counts as never started.
     */
    fun initializeStarted(): Boolean = this == INITIALIZE_STARTED || initializeCache()

    fun initializeCache(): Boolean = this == INITIALIZED_CACHE || this == INITIALIZED
}

internal class MessageCacheUpsertResults(
    val collectionEventSource: CollectionEventSource,
    val addedMessages: List<BaseMessage>,
    val updatedMessages: List<BaseMessage>,
    deletedMessages: List<BaseMessage>,
) {
    /**
     * Copied into a list of its own so addDeletedMessages can append without changing the caller's
     * list.
     */
    val deletedMessages: MutableList<BaseMessage> = deletedMessages.toMutableList()

    fun addDeletedMessages(messages: List<BaseMessage>) {
        deletedMessages += messages
    }

    fun hasChanges(): Boolean = addedMessages.isNotEmpty() || updatedMessages.isNotEmpty() || deletedMessages.isNotEmpty()
}

// A list given to these is sorted one way or the other, so its ends bound it.
internal fun List<BaseMessage>.getLatestTsIfSorted(): Long =
    if (isEmpty()) 0L else maxOf(first().createdAt, last().createdAt)

internal fun List<BaseMessage>.getOldestTsIfSorted(): Long =
    if (isEmpty()) Long.MAX_VALUE else minOf(first().createdAt, last().createdAt)

/**
 * Works for either sort order by reading both ends: [30, 20, 10] gives 10..30. An empty list gives
 * Long.MAX_VALUE..0, which is an empty range.
 */
internal fun List<BaseMessage>.tsRangeIfSorted(): LongRange = getOldestTsIfSorted()..getLatestTsIfSorted()
