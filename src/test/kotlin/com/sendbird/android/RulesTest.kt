/*
 * Checks small ordering and counting rules on their own: SortedMessageList in both sort orders,
 * the timestamp helpers on a list sorted newest first, and the page-size and reply rules of
 * MessageListParams. message() builds a bare UserMessage from an id, a createdAt and an optional
 * parent id.
 */
package com.sendbird.android

import com.sendbird.android.collection.getLatestTsIfSorted
import com.sendbird.android.collection.getOldestTsIfSorted
import com.sendbird.android.collection.tsRangeIfSorted
import com.sendbird.android.internal.message.SortedMessageList
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReplyType
import com.sendbird.android.message.UserMessage
import com.sendbird.android.params.MessageListParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun message(id: Long, ts: Long, parentId: Long = 0): BaseMessage = UserMessage().apply {
        messageId = id
        createdAt = ts
        parentMessageId = parentId
    }

    @Test
    fun sortedListKeepsOrderAndOneCopyPerMessage() {
        for (order in SortOrder.values()) {
            val list = SortedMessageList(order)
            // Out-of-order input yields all three; inserting an existing message again yields
            // none, and updateIfExist moves message 2 to ts 25 without adding one.
            assertEquals(3, list.insertAllIfNotExist(listOf(message(2, 20), message(1, 10), message(3, 30))).size)
            assertTrue(list.insertAllIfNotExist(listOf(message(2, 20))).isEmpty())
            assertTrue(list.updateIfExist(message(2, 25)))
            val ids = list.copyToList().map { it.messageId }
            assertEquals(if (order == SortOrder.ASC) listOf(1L, 2L, 3L) else listOf(3L, 2L, 1L), ids)
            assertEquals(1L to 3L, list.oldestMessage?.messageId to list.latestMessage?.messageId)
            // The list holds ts 10, 25 and 30: true counts the message at 25 as well as 10, giving
            // 2, and false counts only 10, giving 1.
            assertEquals(2, list.getCountBefore(25, true))
            assertEquals(1, list.getCountBefore(25, false))
            assertEquals(2L, list.removeByMessageId(2)?.messageId)
            assertFalse(list.contains(message(2, 25)))
        }
    }

    @Test
    fun sortedListEndsBoundTheSyncedWindow() {
        val desc = listOf(message(3, 30), message(2, 20), message(1, 10))
        assertEquals(30L, desc.getLatestTsIfSorted())
        assertEquals(10L..30L, desc.tsRangeIfSorted())
        // Empty lists give 0 as latest and Long.MAX_VALUE as oldest.
        assertEquals(0L, emptyList<BaseMessage>().getLatestTsIfSorted())
        assertEquals(Long.MAX_VALUE, emptyList<BaseMessage>().getOldestTsIfSorted())
    }

    @Test
    fun fullPagesLeaveOutSameTsMessagesAndRepliesFollowReplyType() {
        val params = MessageListParams(previousResultSize = 2)
        // The message at ts 30 is left out, so three messages count as 2, a full page for
        // previousResultSize 2.
        assertEquals(2, params.countExceptSameTsMessages(listOf(message(1, 10), message(2, 20), message(3, 30)), 30))
        // parentId 1 is above 0, so under the default ReplyType.NONE the reply doesn't belong.
        assertFalse(params.belongsTo(message(4, 40, parentId = 1)))
        assertTrue(MessageListParams(replyType = ReplyType.ALL).belongsTo(message(4, 40, parentId = 1)))
    }
}
