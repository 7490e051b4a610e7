/*
 * Drives a live message collection against a stub chat server and checks which handler events,
 * with which sources, each server-side change produces, and what the collection and cache then
 * hold. Each test uses one env, connected at construction, and one Recorder; live() initializes a
 * collection that reports to that recorder, so a server action is followed by recorder.await on
 * the expected event text. Reconnect tests stop the server, change things, and start it again to
 * check the changelog and fill sources. tearDown closes the env after each test.
 */
package com.sendbird.android

import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.CheckChangesChannelFetch
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.message.UserMessage
import com.sendbird.android.message.ReplyType
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.params.MessagePayloadFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChatServerStub

@RunWith(RobolectricTestRunner::class)
class CollectionEventsTest {
    private val env = ChatEnv().connect()
    private val recorder = Recorder()

    @After
    fun tearDown() = env.close()

    /**
     * Five before and five after, with ReplyType.NONE and a filter that drops poll details, unless
     * a test passes its own params.
     */
    private fun live(params: MessageListParams = MessageListParams(5, 5)) = env.initialized(recorder, params)

    @Test
    fun liveMessagesAreAddedUpdatedAndDeleted() {
        // Two messages exist before the collection starts; only the first id is edited and deleted
        // below.
        val id = env.send(2).first()
        live()
        // Sent before "hello", so by the time "hello" is awaited the reply has had its chance to
        // show up for the check below.
        env.server.sendMessage(env.url, "other", "reply", parentMessageId = id)
        env.server.sendMessage(env.url, "other", "hello")
        recorder.await("added EVENT_MESSAGE_RECEIVED: hello")
        env.server.editMessage(env.url, id, "edited")
        recorder.await("updated EVENT_MESSAGE_UPDATED: edited")
        env.server.deleteMessage(env.url, id)
        recorder.await("deleted EVENT_MESSAGE_DELETED: edited")
        assertFalse("a reply stays out with ReplyType.NONE", recorder.events.any { it.contains("reply") })
        // The deletion removes the message from the channel cache too, not only from the
        // collection.
        assertEquals(null, env.channelManager.channelCacheManager.loadMessage(id))
    }

    @Test
    fun reactionsThreadInfoAndPollsUpdateTheHeldMessage() {
        val pollId = env.server.sendMessage(env.url, "other", "poll", pollOptions = listOf("a", "b"))
        // ReplyType.ALL keeps the reply in the list, and both filter flags keep poll details,
        // which the vote event needs (see pollVotesNeedPollDetails).
        val collection = live(MessageListParams(5, 5, replyType = ReplyType.ALL, messagePayloadFilter = MessagePayloadFilter(true, true)))
        env.server.react(env.url, pollId, "other", "like")
        recorder.await("updated EVENT_REACTION_UPDATED: poll")
        // A reply to the poll message changes its thread info, which is reported as an update of
        // "poll".
        env.server.sendMessage(env.url, "other", "reply", parentMessageId = pollId)
        recorder.await("updated EVENT_THREAD_INFO_UPDATED: poll")
        env.server.updatePoll(env.url, pollId, "new title")
        recorder.await("updated EVENT_POLL_UPDATED: poll")
        // The assertions below expect this vote on the option at index 1.
        env.server.vote(env.url, pollId, 2)
        recorder.await("updated EVENT_POLL_VOTED: poll")

        val held = collection.getSucceededMessages().first { it.messageId == pollId } as UserMessage
        assertEquals(listOf("other"), held.reactions.single().userIds)
        assertEquals(1, held.threadInfo?.replyCount)
        assertEquals("new title", held.poll?.title)
        assertEquals(1, held.poll?.options?.get(1)?.voteCount)
        // The cached copy carries the same count, so the event is applied to the cache as well as
        // to the held message.
        assertEquals(1, (env.channelManager.channelCacheManager.loadMessage(pollId) as UserMessage).poll?.options?.get(1)?.voteCount)
    }

    @Test
    fun pollVotesNeedPollDetails() {
        val pollId = env.server.sendMessage(env.url, "other", "poll", pollOptions = listOf("a"))
        live()
        // With the default filter the poll's options are emptied, so applyPollVoteEvent finds no
        // option to change and returns false; the later poll update is awaited so the check runs
        // after the vote would have been handled.
        env.server.vote(env.url, pollId, 1)
        env.server.updatePoll(env.url, pollId, "later")
        recorder.await("updated EVENT_POLL_UPDATED")
        assertFalse(recorder.events.any { it.contains("POLL_VOTED") })
    }

    @Test
    fun channelChangesAndDeletionReachTheHandler() {
        val collection = live()
        env.server.updateChannel(env.url, "renamed")
        recorder.await("channelUpdated EVENT_CHANNEL_CHANGED")
        // The rename shows up on the collection's own channel object.
        assertEquals("renamed", collection.channel.name)
        env.server.deleteChannel(env.url)
        recorder.await("channelDeleted EVENT_CHANNEL_DELETED")
    }

    @Test
    fun reconnectBringsChangesMadeMeanwhile() {
        val ids = env.send(3)
        val collection = live()
        // Changes made while stopped can reach the client only through what the reconnect fetches.
        env.server.stop()
        env.server.editMessage(env.url, ids[0], "edited")
        env.server.deleteMessage(env.url, ids[1])
        env.server.sendMessage(env.url, "other", "missed")
        env.server.updateChannel(env.url, "renamed")
        env.server.start()
        // The channel change and the edit and delete come as changelogs, while the message sent
        // meanwhile comes as a fill.
        recorder.await("channelUpdated CHANNEL_CHANGELOG")
        recorder.await("updated MESSAGE_CHANGELOG: edited")
        recorder.await("deleted MESSAGE_CHANGELOG: m2")
        recorder.await("added MESSAGE_FILL: missed")
        assertEquals("renamed", collection.channel.name)
        // m1 is edited, m2 is gone and "missed" is appended after m3.
        assertEquals(listOf("edited", "m3", "missed"), collection.getSucceededMessages().map { it.message })
    }

    @Test
    fun reconnectAfterLeavingOrDeletionReportsTheChannelDeleted() {
        live()
        // the cache holds another instance than the collection, as the refresh then returns
        env.channelManager.channelCacheManager.upsertChannel(GroupChannel(env.url), false)
        env.server.stop()
        // Leaving is reported the same way as deletion after reconnect.
        env.server.leaveChannel(env.url, "me")
        env.server.start()
        recorder.await("channelDeleted CHANNEL_CHANGELOG")

        // A second env without local cache checks that a deleted channel is reported on reconnect
        // there too.
        val other = ChatEnv(useLocalCache = false).connect()
        try {
            val gone = Recorder()
            other.initialize(other.collection(), gone)
            other.server.stop()
            other.server.deleteChannel(other.url)
            other.server.start()
            gone.await("channelDeleted CHANNEL_CHANGELOG")
        } finally {
            other.close()
        }
    }

    @Test
    fun channelFetchErrorsOtherThanDeletionAreOnlyLogged() {
        val collection = live()
        // Three fetches that don't find a deleted channel: an empty URL, a manager pointed at a
        // stopped server, and the OPEN type for a group URL; none may reach the channel handler.
        CheckChangesChannelFetch(env.channelManager, ChannelType.GROUP, true, "", false, collection).invoke()
        // Started then stopped, so its apiHost names a server that no longer answers.
        val stopped = ChatServerStub().start().also { it.stop() }
        val unreachable = ChannelManager(SendbirdContext(RuntimeEnvironment.getApplication(), stopped.apiHost, "me", false))
        CheckChangesChannelFetch(unreachable, ChannelType.GROUP, true, env.url, false, collection).invoke()
        CheckChangesChannelFetch(env.channelManager, ChannelType.OPEN, true, env.url, false, collection).invoke()
        // Gives stray callbacks time to land before the check.
        Thread.sleep(300)
        awaitUntil { true }
        assertTrue(recorder.events.none { it.startsWith("channel") })
    }
}
