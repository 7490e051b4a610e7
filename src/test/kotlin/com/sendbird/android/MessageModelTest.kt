/*
 * Unit checks of message model rules on a UserMessage parsed with BaseMessage.fromJson: reaction,
 * thread info and poll events apply only when they target this message, are not older and change
 * something. Payload filters drop parent info and poll options. Meta arrays parse leniently and
 * round-trip through BaseMessage.gson, and equality goes by message id, or by request id while
 * unsent. withPoll is the shared fixture: message 1 with parent info, poll 7 at updated_at 100
 * with one option, and two meta arrays, the second holding a non-string value.
 */
package com.sendbird.android

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.MessageMetaArray
import com.sendbird.android.message.ReactionEvent
import com.sendbird.android.message.ThreadInfo
import com.sendbird.android.message.ThreadInfoUpdateEvent
import com.sendbird.android.message.UserMessage
import com.sendbird.android.params.MessagePayloadFilter
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent
import com.sendbird.android.shadow.com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageModelTest {
    /**
     * Casts to UserMessage, so every JSON fixture here must parse to that type.
     */
    private fun message(json: String) = BaseMessage.fromJson(JsonParser.parseString(json)) as UserMessage

    private val withPoll = """{"message_id":1,"created_at":10,"parent_message_id":0,
        "parent_message_info":{"message_id":9,"message":"parent","updated_at":5},
        "poll":{"id":7,"title":"lunch","updated_at":100,"options":[{"id":1,"text":"a","vote_count":0,"updated_at":100}]},
        "metaarray":[{"key":"color","value":["red","blue"]},{"key":"bad","value":["x",{}]}]}"""

    @Test
    fun reactionsApplyOnlyWhenTheyChangeAndAreNotOlder() {
        val message = message(withPoll)
        // The first add, at 50, creates the "like" reaction with u1.
        assertTrue(message.applyReactionEvent(ReactionEvent(1, "like", "u1", ReactionEvent.Operation.ADD, 50)))
        assertFalse("same user twice", message.applyReactionEvent(ReactionEvent(1, "like", "u1", ReactionEvent.Operation.ADD, 60)))
        // 40 is older than 50, the time of the last applied event, so the delete is refused even
        // though it would change the list.
        assertFalse("older event", message.applyReactionEvent(ReactionEvent(1, "like", "u1", ReactionEvent.Operation.DELETE, 40)))
        assertFalse("other message", message.applyReactionEvent(ReactionEvent(2, "like", "u2", ReactionEvent.Operation.ADD, 70)))
        assertEquals(listOf("u1"), message.reactions.single().userIds)
        // The delete at 80 removes u1, leaving the key with no users.
        assertTrue(message.applyReactionEvent(ReactionEvent(1, "like", "u1", ReactionEvent.Operation.DELETE, 80)))
        assertTrue("an emptied reaction goes", message.reactions.isEmpty())
    }

    @Test
    fun threadInfoAndPollEventsIgnoreOlderOnes() {
        val message = message(withPoll)
        // ThreadInfo(2, 30, 30) replaces the default; the next one, at 20, is older and ignored,
        // so replyCount stays 2.
        assertTrue(message.applyThreadInfoUpdateEvent(ThreadInfoUpdateEvent(1, ThreadInfo(2, 30, 30))))
        assertFalse(message.applyThreadInfoUpdateEvent(ThreadInfoUpdateEvent(1, ThreadInfo(1, 20, 20))))
        assertEquals(2, message.threadInfo?.replyCount)

        // 90 is not newer than the poll's 100, and id 8 is not 7, so applyPollUpdateEvent refuses
        // both.
        assertFalse("older poll", message.applyPollUpdateEvent(PollUpdateEvent(1, Poll(7, "old", 90))))
        assertFalse("other poll", message.applyPollUpdateEvent(PollUpdateEvent(1, Poll(8, "other", 200))))
        // The vote at ts 150 is newer than option 1's 100 and changes 0 to 3; the option's
        // updatedAt becomes 150, so the vote at 120 is refused.
        assertTrue(message.applyPollVoteEvent(PollVoteEvent(1, 7, 150, mapOf(1L to 3))))
        assertFalse("older vote", message.applyPollVoteEvent(PollVoteEvent(1, 7, 120, mapOf(1L to 1))))
        assertEquals(3, message.poll?.options?.single()?.voteCount)
        // 200 is newer than 100, so the whole poll is replaced, title included.
        assertTrue(message.applyPollUpdateEvent(PollUpdateEvent(1, Poll(7, "dinner", 200))))
        assertEquals("dinner", message.poll?.title)
    }

    @Test
    fun payloadFilterDropsParentInfoAndPollDetails() {
        // Both flags on keep the parent info and the poll's one option.
        val kept = message(withPoll).apply { filterMessagePayload(MessagePayloadFilter(true, true)) }
        assertEquals("parent", kept.parentMessage?.message)
        assertEquals(1, kept.poll?.options?.size)
        // With both off, parentMessage is null and the poll stays but with no options.
        val dropped = message(withPoll).apply { filterMessagePayload(MessagePayloadFilter(false, false)) }
        assertNull(dropped.parentMessage)
        assertTrue(dropped.poll!!.options.isEmpty())
    }

    @Test
    fun metaArraysReadFromJsonAndWriteBack() {
        val message = message(withPoll)
        // The "bad" array is kept, but its value holds only the string "x"; the {} is dropped.
        assertEquals(listOf("color", "bad"), message.metaArrays.map { it.key })
        assertEquals(listOf("x"), message.metaArrays[1].value)
        val clone = BaseMessage.clone(message)!!
        // The clone equals the source by message id and keeps the meta array values.
        assertEquals(message, clone)
        assertEquals(listOf("red", "blue"), clone.metaArrays[0].value)
        // A non-list value still yields an array with key k, while the entry without a key is
        // dropped.
        assertEquals(listOf("k"), message("""{"message_id":9,"metaarray":[{"key":"k","value":"notalist"},{"nokey":1}]}""").metaArrays.map { it.key })

        val adapter = BaseMessage.gson
        // Without a key the adapter gives null; with a non-list value it gives an empty value
        // list.
        assertNull(adapter.fromJson("""{"value":["a"]}""", MessageMetaArray::class.java))
        assertEquals(emptyList<String>(), adapter.fromJson("""{"key":"k","value":"v"}""", MessageMetaArray::class.java).value)
        assertEquals("""{"key":"k","value":["a"]}""", adapter.toJson(MessageMetaArray("k", listOf("a"))))
    }

    @Test
    fun metaArrayValuesAndEqualityByKey() {
        val array = MessageMetaArray("k", listOf("a"))
        // [a] plus [b, a] gives a, b, a, and removeValue takes out one "a", leaving b then a.
        array.addValue(listOf("b", "a"))
        array.removeValue("a")
        assertEquals(listOf("b", "a"), array.value)
        // Equality and hash code go by key only; values don't count.
        assertEquals(MessageMetaArray("k", listOf("z")), array)
        assertEquals(MessageMetaArray("k").hashCode(), array.hashCode())
        assertFalse(MessageMetaArray("j") == array)
    }

    @Test
    fun messagesAreEqualByIdOrWhileUnsentByRequestId() {
        // The same message id makes them equal despite different req_id values.
        assertEquals(message("""{"message_id":1,"req_id":"a"}"""), message("""{"message_id":1,"req_id":"b"}"""))
        assertEquals(message("""{"req_id":"a"}"""), message("""{"req_id":"a"}"""))
        // A sent and an unsent message are not equal even with the same req_id.
        assertFalse(message("""{"message_id":1,"req_id":"a"}""") == message("""{"req_id":"a"}"""))
    }

    @Test
    fun wrappedExceptionsKeepTheLibrarysCode() {
        // Wrapping a SendbirdException keeps its code, while wrapping an IllegalStateException
        // gives 0.
        assertEquals(400201, SendbirdException(SendbirdException("gone", 400201)).code)
        assertEquals(0, SendbirdException(IllegalStateException("x")).code)
    }
}
