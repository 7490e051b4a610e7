/*
 * Holds a collection's messages in createdAt order, ascending or descending. Every single-message
 * call and every query holds the instance lock. addAll, updateAllIfExist and removeAllByMessageId
 * lock once per message, though, so another thread can see such a batch half applied. Matching
 * goes through BaseMessage.equals: by id, or by request id while unsent. An update removes the
 * equal copy and reinserts the new one at its sorted place.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.SortOrder
import com.sendbird.android.message.BaseMessage

/** Thread-safe list of messages sorted by createdAt in [order], one copy per message. */
internal class SortedMessageList(private val order: SortOrder) {
    private val messages = mutableListOf<BaseMessage>()

    /**
     * Orders by createdAt alone, so messages created at the same time compare as equal.
     */
    val comparator: Comparator<BaseMessage> = compareBy<BaseMessage> { it.createdAt }.let {
        if (order == SortOrder.DESC) it.reversed() else it
    }

    val size: Int
        @Synchronized get() = messages.size

    /** The list is sorted, so its ends are the oldest and the latest. */
    val oldestMessage: BaseMessage?
        @Synchronized get() = if (order == SortOrder.ASC) messages.firstOrNull() else messages.lastOrNull()

    val latestMessage: BaseMessage?
        @Synchronized get() = if (order == SortOrder.ASC) messages.lastOrNull() else messages.firstOrNull()

    @Synchronized
    fun isEmpty(): Boolean = messages.isEmpty()

    /**
     * Linear search, returning the first message with that id.
     */
    @Synchronized
    operator fun get(messageId: Long): BaseMessage? = messages.find { it.messageId == messageId }

    @Synchronized
    fun contains(message: BaseMessage): Boolean = message in messages

    @Synchronized
    fun copyToList(): List<BaseMessage> = messages.toList()

    @Synchronized
    fun filter(predicate: (BaseMessage) -> Boolean): List<BaseMessage> = messages.filter(predicate)

    @Synchronized
    fun clear() = messages.clear()

    fun addAll(list: List<BaseMessage>) {
        insertAllIfNotExist(list)
    }

    /** Inserts those not held yet, in order; returns them. */
    @Synchronized
    fun insertAllIfNotExist(list: List<BaseMessage>): List<BaseMessage> = list.filter { it !in messages }.distinct().onEach {
        // Input duplicates are removed by distinct, because the membership check runs before
        // anything is inserted. Example: an ASC list [10, 20, 30] and createdAt 25 gives
        // binarySearch -3, so the message goes in at index 2. A second 20 lands at found + 1,
        // right after whichever equal-time message the search hit.
        val index = messages.binarySearch(it, comparator).let { found -> if (found < 0) -found - 1 else found + 1 }
        messages.add(index, it)
    }

    @Synchronized
    fun updateIfExist(message: BaseMessage): Boolean {
        // indexOf uses equals, so a copy with the same id but new content is found. Removing it
        // before reinserting lets a changed createdAt move the message to its new place.
        val index = messages.indexOf(message)
        if (index < 0) return false
        messages.removeAt(index)
        insertAllIfNotExist(listOf(message))
        return true
    }

    /**
     * Locks once per message, not once for the whole batch.
     */
    fun updateAllIfExist(list: List<BaseMessage>) = list.forEach { updateIfExist(it) }

    @Synchronized
    fun removeAllIfExist(list: List<BaseMessage>) {
        // Building a set makes membership a hash lookup, which relies on BaseMessage.hashCode.
        messages.removeAll(list.toSet())
    }

    @Synchronized
    fun removeByMessageId(messageId: Long): BaseMessage? = get(messageId)?.also { messages.remove(it) }

    /**
     * Ids that aren't held are skipped. Returns only the removed messages, in the order of
     * messageIds.
     */
    fun removeAllByMessageId(messageIds: List<Long>): List<BaseMessage> = messageIds.mapNotNull { removeByMessageId(it) }

    /** How many are older than [ts], or at it too when [inclusive]. */
    @Synchronized
    fun getCountBefore(ts: Long, inclusive: Boolean): Int = messages.count { it.createdAt < ts || (inclusive && it.createdAt == ts) }

    /**
     * Scans the whole list rather than using the sort order.
     */
    @Synchronized
    fun getCountAfter(ts: Long, inclusive: Boolean): Int = messages.count { it.createdAt > ts || (inclusive && it.createdAt == ts) }
}
