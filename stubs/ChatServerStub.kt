// A stand-in for the chat server, for the example and the tests: not the real service. It serves
// the GETs that the library sends and one event stream per user (a blank line every 200 ms keeps
// it checked) over the JDK's HTTP server on 127.0.0.1, keeps real state in memory, and offers
// plain calls with which a caller acts as other users. The library reaches it only through the
// context's apiHost setting.
package stubs

import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** [hugeGapThreshold]: how many more messages than the client holds make a gap huge. */
class ChatServerStub(private val hugeGapThreshold: Int = 100) {
    private class Channel(val url: String, var name: String, val members: MutableMap<String, String>) {
        val messages = mutableListOf<JsonObject>()
    }

    private class Change(val seq: Int, val channelUrl: String, val messageId: Long, val ts: Long, val deleted: Boolean)
    private class Stream(val exchange: HttpExchange, val closed: CountDownLatch = CountDownLatch(1))
    private class ApiError(val code: Int, message: String) : Exception(message)

    private val channels = mutableMapOf<String, Channel>()
    private val changeLog = mutableListOf<Change>()
    private val streams = ConcurrentHashMap<String, MutableList<Stream>>()
    private var server: HttpServer? = null
    private var heartbeat: ScheduledExecutorService? = null
    private var lastId = 0L
    private var lastTs = 0L

    var port = 0
        private set
    val apiHost: String
        get() = "http://127.0.0.1:$port"

    /** While true, the gap check answers with a server error. */
    @Volatile
    var failGapChecks = false

    /** Starts on a free port, or again on the port it had. */
    @Synchronized
    fun start(): ChatServerStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/v3/", ::handle)
            start()
            this@ChatServerStub.port = address.port
        }
        heartbeat = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleAtFixedRate({ streams.values.flatten().forEach { write(it, "\n".toByteArray()) } }, 200, 200, TimeUnit.MILLISECONDS)
        }
        return this
    }

    /** Stops serving and closes every event stream; the state stays. */
    fun stop() {
        val stopped = synchronized(this) { server.also { server = null } } ?: return
        streams.values.flatten().forEach { it.closed.countDown() }
        heartbeat?.shutdownNow()
        stopped.stop(0)
        (stopped.executor as ExecutorService).shutdownNow()
    }

    /** How many event streams [userId] has open. */
    fun openStreams(userId: String): Int = streams[userId]?.size ?: 0

    @Synchronized
    fun createChannel(url: String, vararg members: String) {
        channels[url] = Channel(url, url, members.associateWith { "joined" }.toMutableMap())
    }

    /** Sends a message as [userId]; returns its id. A reply updates its parent's thread info. */
    @Synchronized
    fun sendMessage(
        channelUrl: String,
        userId: String,
        text: String,
        requestId: String = "",
        parentMessageId: Long = 0,
        metaArrays: Map<String, List<String>> = emptyMap(),
        pollOptions: List<String>? = null,
    ): Long {
        val channel = channel(channelUrl)
        val ts = nextTs()
        val message = JsonObject().apply {
            addProperty("message_id", ++lastId)
            addProperty("req_id", requestId)
            addProperty("channel_url", channelUrl)
            addProperty("user_id", userId)
            addProperty("message", text)
            addProperty("created_at", ts)
            addProperty("updated_at", ts)
            addProperty("parent_message_id", parentMessageId)
            add("metaarray", JsonArray().apply {
                metaArrays.forEach { (key, values) -> add(obj("key" to key, "value" to values.toJsonArray())) }
            })
            if (pollOptions != null) {
                val options = pollOptions.mapIndexed { i, option -> obj("id" to i + 1, "text" to option, "vote_count" to 0, "updated_at" to 0) }
                add("poll", obj("id" to lastId, "title" to text, "updated_at" to ts, "options" to options.toJsonArray()))
            }
        }
        if (parentMessageId > 0) {
            val parent = message(channel, parentMessageId)
            message.add("parent_message_info", parent.deepCopy().apply { remove("thread_info") })
            val replies = parent["thread_info"]?.asJsonObject?.get("reply_count")?.asInt ?: 0
            val threadInfo = obj("reply_count" to replies + 1, "last_replied_at" to ts, "updated_at" to ts)
            parent.add("thread_info", threadInfo)
            logChange(channel, parentMessageId)
            emit(channel, "THREAD_INFO_UPDATED", "target_message_id" to parentMessageId, "thread_info" to threadInfo)
        }
        channel.messages += message
        emit(channel, "MESSAGE_RECEIVED", "message" to message)
        return lastId
    }

    @Synchronized
    fun editMessage(channelUrl: String, messageId: Long, text: String) {
        val channel = channel(channelUrl)
        val message = message(channel, messageId)
        message.addProperty("message", text)
        message.addProperty("updated_at", nextTs())
        logChange(channel, messageId)
        emit(channel, "MESSAGE_UPDATED", "message" to message)
    }

    @Synchronized
    fun deleteMessage(channelUrl: String, messageId: Long) {
        val channel = channel(channelUrl)
        channel.messages.remove(message(channel, messageId))
        logChange(channel, messageId, deleted = true)
        emit(channel, "MESSAGE_DELETED", "message_id" to messageId)
    }

    /** Adds (or with [add] false, removes) [userId]'s reaction [key]. */
    @Synchronized
    fun react(channelUrl: String, messageId: Long, userId: String, key: String, add: Boolean = true) {
        val channel = channel(channelUrl)
        val message = message(channel, messageId)
        val ts = nextTs()
        val reactions = message["reactions"]?.asJsonArray ?: JsonArray().also { message.add("reactions", it) }
        val reaction = reactions.map { it.asJsonObject }.find { it["key"].asString == key }
            ?: obj("key" to key, "user_ids" to JsonArray()).also { reactions.add(it) }
        val userIds = reaction["user_ids"].asJsonArray
        if (add) userIds.add(userId) else userIds.remove(JsonPrimitive(userId))
        reaction.addProperty("updated_at", ts)
        logChange(channel, messageId)
        val operation = if (add) "ADD" else "DELETE"
        emit(channel, "REACTION_UPDATED", "message_id" to messageId, "key" to key, "user_id" to userId, "operation" to operation, "updated_at" to ts)
    }

    /** A vote for option [optionId] (1 for the first) of the poll on message [messageId]. */
    @Synchronized
    fun vote(channelUrl: String, messageId: Long, optionId: Long) {
        val channel = channel(channelUrl)
        val poll = message(channel, messageId)["poll"].asJsonObject
        val option = poll["options"].asJsonArray.map { it.asJsonObject }.first { it["id"].asLong == optionId }
        val ts = nextTs()
        option.addProperty("vote_count", option["vote_count"].asInt + 1)
        option.addProperty("updated_at", ts)
        logChange(channel, messageId)
        val counts = obj(optionId.toString() to option["vote_count"].asInt)
        emit(channel, "POLL_VOTED", "message_id" to messageId, "poll_id" to poll["id"].asLong, "ts" to ts, "vote_counts" to counts)
    }

    @Synchronized
    fun updatePoll(channelUrl: String, messageId: Long, title: String) {
        val channel = channel(channelUrl)
        val poll = message(channel, messageId)["poll"].asJsonObject
        poll.addProperty("title", title)
        poll.addProperty("updated_at", nextTs())
        logChange(channel, messageId)
        emit(channel, "POLL_UPDATED", "message_id" to messageId, "poll" to poll)
    }

    @Synchronized
    fun updateChannel(url: String, name: String) {
        val channel = channel(url)
        channel.name = name
        emit(channel, "CHANNEL_CHANGED")
    }

    @Synchronized
    fun leaveChannel(url: String, userId: String) {
        val channel = channel(url)
        channel.members[userId] = "none"
        emit(channel, "CHANNEL_CHANGED")
    }

    @Synchronized
    fun deleteChannel(url: String) {
        val channel = channel(url)
        emit(channel, "CHANNEL_DELETED", "channel_url" to url)
        channels.remove(url)
    }

    private fun handle(exchange: HttpExchange) {
        // The caller is taken from the User-Id header as sent, with no session or token check,
        // while the Sendbird service authenticates each request.
        val userId = exchange.requestHeaders.getFirst("User-Id") ?: ""
        val path = exchange.requestURI.rawPath.removePrefix("/v3/").split("/").map { URLDecoder.decode(it, "UTF-8") }
        // Events go out as newline-separated JSON on a held-open HTTP response, whereas the
        // Sendbird service pushes events to clients over a WebSocket connection.
        if (path == listOf("events")) return stream(userId, exchange)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val body = try {
            synchronized(this) {
                val channel = channels[path.getOrNull(1)] ?: throw ApiError(400201, "Channel is not found.")
                when (path.drop(2)) {
                    emptyList<String>() -> channelJson(channel, userId, if (path[0] == "open_channels") "open" else "group")
                    listOf("messages") -> messageList(channel, query)
                    listOf("messages", "changelogs") -> changeLogs(channel, query)
                    listOf("messages_gap") -> gap(channel, query)
                    else -> throw ApiError(400000, "Unknown path.")
                }
            }
        } catch (e: Exception) {
            obj("error" to true, "code" to ((e as? ApiError)?.code ?: 500000), "message" to e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(if (body.has("error")) 400 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Holds the exchange open; events are written to it, a line each, until stop. */
    private fun stream(userId: String, exchange: HttpExchange) {
        exchange.sendResponseHeaders(200, 0)
        val stream = Stream(exchange)
        streams.computeIfAbsent(userId) { CopyOnWriteArrayList() }.add(stream)
        stream.closed.await()
        streams[userId]?.remove(stream)
        runCatching { exchange.close() }
    }

    private fun messageList(channel: Channel, query: Map<String, String>): JsonObject {
        val ts = query.getValue("message_ts").toLong()
        val messages = visible(channel, query)
        val before = messages.filter { ts(it) < ts }.takeLast(query.getValue("prev_limit").toInt())
        val at = if (query["include"] == "true") messages.filter { ts(it) == ts } else emptyList()
        val after = messages.filter { ts(it) > ts }.take(query.getValue("next_limit").toInt())
        return obj("messages" to (before + at + after).map { payload(it, query) }.toJsonArray())
    }

    private fun changeLogs(channel: Channel, query: Map<String, String>): JsonObject {
        val changes = changeLog.filter { it.channelUrl == channel.url }.let { log ->
            val token = query["token"]
            if (token != null) {
                val seq = token.toIntOrNull() ?: throw ApiError(400111, "Invalid token.")
                log.filter { it.seq > seq }
            } else {
                val ts = query.getValue("change_ts").toLong()
                log.filter { it.ts > ts }
            }
        }
        val page = changes.take(CHANGELOG_PAGE_SIZE)
        val deleted = page.filter { it.deleted }.map { it.messageId }.distinct()
        val updated = page.map { it.messageId }.distinct().mapNotNull { id -> channel.messages.find { it["message_id"].asLong == id } }
        return obj(
            "updated" to updated.toJsonArray(),
            "deleted" to deleted.toJsonArray(),
            "has_more" to (changes.size > page.size),
            "next" to (page.lastOrNull()?.seq ?: changeLog.size).toString(),
        )
    }

    /** Counts the server's messages in each range; a huge gap, or each range's first page. */
    private fun gap(channel: Channel, query: Map<String, String>): JsonObject {
        fun long(name: String) = query.getValue(name).toLong()
        if (failGapChecks) throw ApiError(500901, "Gap check failed.")
        val messages = visible(channel, query)
        val prev = messages.filter { ts(it) in long("prev_start_ts")..long("prev_end_ts") }
        val next = messages.filter { ts(it) in long("next_start_ts")..long("next_end_ts") }
        if (prev.size - long("prev_cache_count") > hugeGapThreshold || next.size - long("next_cache_count") > hugeGapThreshold) {
            return obj("is_huge_gap" to true)
        }
        val prevPage = prev.takeLast(long("prev_limit").toInt())
        val nextPage = next.take(long("next_limit").toInt())
        return obj(
            "is_huge_gap" to false,
            "prev_messages" to prevPage.toJsonArray(),
            "prev_hasmore" to (prev.size > prevPage.size),
            "next_messages" to nextPage.toJsonArray(),
            "next_hasmore" to (next.size > nextPage.size),
        )
    }

    private fun visible(channel: Channel, query: Map<String, String>) =
        channel.messages.filter { query["reply_type"] == "ALL" || it["parent_message_id"].asLong == 0L }

    private fun payload(message: JsonObject, query: Map<String, String>): JsonObject = message.deepCopy().apply {
        if (query["include_parent_message_info"] == "false") remove("parent_message_info")
        if (query["include_poll_details"] == "false") get("poll")?.asJsonObject?.add("options", JsonArray())
    }

    /**
     * is_super is always false here, so every channel appears as an ordinary group channel.
     * Sendbird also serves supergroup channels, for which this flag is true.
     */
    private fun channelJson(channel: Channel, userId: String, type: String = "group") = obj(
        "channel_url" to channel.url,
        "channel_type" to type,
        "name" to channel.name,
        "member_state" to (channel.members[userId] ?: "none"),
        "is_super" to false,
        "last_message" to channel.messages.lastOrNull(),
    )

    /** Writes the event, with the channel as each member sees it, to every member's open streams. */
    private fun emit(channel: Channel, type: String, vararg fields: Pair<String, Any?>) {
        channel.members.filterValues { it != "none" }.keys.forEach { userId ->
            val line = (obj("type" to type, "channel" to channelJson(channel, userId), *fields).toString() + "\n").toByteArray()
            streams[userId]?.forEach { write(it, line) }
        }
    }

    private fun write(stream: Stream, bytes: ByteArray) = try {
        synchronized(stream) {
            stream.exchange.responseBody.write(bytes)
            stream.exchange.responseBody.flush()
        }
    } catch (e: Exception) {
        stream.closed.countDown()
    }

    private fun logChange(channel: Channel, messageId: Long, deleted: Boolean = false) {
        changeLog += Change(changeLog.size + 1, channel.url, messageId, nextTs(), deleted)
    }

    private fun channel(url: String) = channels[url] ?: throw IllegalArgumentException("no channel $url")

    private fun message(channel: Channel, messageId: Long) = channel.messages.first { it["message_id"].asLong == messageId }

    private fun ts(message: JsonObject) = message["created_at"].asLong

    /** Rising times, one apart at least. */
    private fun nextTs(): Long = maxOf(System.currentTimeMillis(), lastTs + 1).also { lastTs = it }

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (key, value) ->
            when (value) {
                null -> add(key, null)
                is JsonElement -> add(key, value)
                is Number -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    }

    private fun List<Any>.toJsonArray() = JsonArray().also { array ->
        forEach {
            when (it) {
                is JsonElement -> array.add(it)
                is Number -> array.add(it)
                else -> array.add(it.toString())
            }
        }
    }

    private companion object {
        const val CHANGELOG_PAGE_SIZE = 10
    }
}
