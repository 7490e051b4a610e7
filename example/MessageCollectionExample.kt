/*
 * Builds a server with one channel between alice and bob holding 40 messages, connects alice's
 * event stream, fetches the channel and then drives a MessageCollection through initialize,
 * loadPrevious and one live message, printing each result. Each step waits on a flag or value that
 * the matching callback sets before going on, because results arrive through callbacks rather than
 * as return values. Teardown runs in order: the collection, then the stream, then the server.
 */
package example

import com.sendbird.android.awaitUntil
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.MessageCollection
import com.sendbird.android.collection.MessageCollectionInitPolicy
import com.sendbird.android.collection.MessageContext
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.handler.MessageCollectionInitHandler
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message.MessageManager
import com.sendbird.android.internal.network.commands.api.channel.group.GetGroupChannelRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.params.MessageListParams
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChatServerStub

/** A message collection against the stand-in server, printing what each step returns. */
@RunWith(RobolectricTestRunner::class)
class MessageCollectionExample {
    @Test
    fun run() {
        val server = ChatServerStub().start()
        server.createChannel("example", "alice", "bob")
        // Senders alternate: even indexes come from alice and odd ones from bob, so the texts run
        // from "message 1" (alice) to "message 40" (bob).
        repeat(40) { server.sendMessage("example", if (it % 2 == 0) "alice" else "bob", "message ${it + 1}") }

        val context = SendbirdContext(RuntimeEnvironment.getApplication(), server.apiHost, "alice")
        val channelManager = ChannelManager(context)
        val messageManager = MessageManager(context, channelManager)
        channelManager.connect()
        // connect starts the stream on its own thread and returns at once, so this wait lets the
        // live message sent later find an open stream.
        awaitUntil { server.openStreams("alice") > 0 }

        // A failed response makes this cast throw a ClassCastException, which ends the test.
        val response = channelManager.requestQueue.send(GetGroupChannelRequest("example", false)).get() as Response.Success
        // Saving to the cache means later stream events update this same instance in place, and
        // the collection below is given that instance.
        val channel = channelManager.createOrUpdateChannel(ChannelType.GROUP, response.value.asJsonObject, true) as GroupChannel
        println("channel: $channel, my member state: ${channel.myMemberState}, last message: ${channel.lastMessage?.message}")

        val collection = MessageCollection(context, channelManager, messageManager, channel, MessageListParams(15, 15), Long.MAX_VALUE)
        var live: BaseMessage? = null
        collection.messageCollectionHandler = object : MessageCollectionHandler {
            override fun onMessagesAdded(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) {
                println("added (${context.source}): ${messages.map { it.message }}")
                // Keeps the last message of each added batch, and the wait after the live send
                // compares its text.
                live = messages.last()
            }
            override fun onMessagesUpdated(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) {}
            override fun onMessagesDeleted(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>) {}
            override fun onChannelUpdated(context: MessageContext, channel: GroupChannel) {}
            override fun onChannelDeleted(context: MessageContext, channelUrl: String) {}
            override fun onHugeGapDetected() {}
        }

        var initialized = false
        // Both init callbacks print, but only the server's result sets the flag, so the wait ends
        // after that result.
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, object : MessageCollectionInitHandler {
            override fun onCacheResult(cachedList: List<BaseMessage>?, e: SendbirdException?) {
                println("from the cache: ${cachedList?.size} messages, error: $e")
            }

            override fun onApiResult(apiResultList: List<BaseMessage>?, e: SendbirdException?) {
                println("from the server: ${apiResultList?.map { it.message }}, error: $e, hasPrevious: ${collection.hasPrevious}")
                initialized = true
            }
        })
        awaitUntil { initialized }

        var loaded = false
        collection.loadPrevious { messages, e ->
            println("previous page: ${messages?.map { it.message }}, error: $e, hasPrevious: ${collection.hasPrevious}")
            loaded = true
        }
        awaitUntil { loaded }

        server.sendMessage("example", "bob", "hello, alice")
        // Passes once the added callback has reported bob's new message.
        awaitUntil { live?.message == "hello, alice" }
        println("all messages held: ${collection.getSucceededMessages().size}")

        // BaseCollection.dispose removes the collection's stream handler before the stream is
        // dropped. disconnect only clears the thread's slot, and that thread ends at the next line
        // the server sends.
        collection.dispose()
        channelManager.disconnect()
        server.stop()
    }
}
