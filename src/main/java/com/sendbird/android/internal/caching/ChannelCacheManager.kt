/*
 * Caches channels by url in a map and messages in one SQLite table. The table's primary key is
 * "id:" plus the message id for sent messages and "req:" plus the request id for pending or failed
 * ones, so a message moves to a new row when its send succeeds. upsertMessages writes a batch in
 * one transaction under the instance lock and labels each message by comparing it with its earlier
 * unsent copy. Only after that does it tell the local message handlers. Reads go through query,
 * which parses each row's JSON back into a message. The sync manager is created here and driven
 * through runMessageSync and stopMessageSync.
 */
package com.sendbird.android.internal.caching

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.caching.MessageUpsertResult.UpsertType
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message.MessageSyncManager
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.message.UserMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * Channels in memory; messages in SQLite (a file when the context uses the local cache, else in
 * memory), each row the message's JSON beside the columns that the queries need.
 */
internal class ChannelCacheManager(private val context: SendbirdContext, channelManager: ChannelManager) {
    private val channels = ConcurrentHashMap<String, BaseChannel>()
    private val localMessageHandlers = ConcurrentHashMap<String, LocalMessageHandler>()
    internal val messageSyncManager = MessageSyncManager(context, channelManager)

    /**
     * A null name gives SQLiteOpenHelper an in-memory database, so without the local cache no
     * message outlives the process.
     */
    private val db = object : SQLiteOpenHelper(context.applicationContext, if (context.useLocalCache) DB_NAME else null, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE messages (row_key TEXT PRIMARY KEY, message_id INTEGER, request_id TEXT, " +
                    "channel_url TEXT, created_at INTEGER, sending_status TEXT, json TEXT)"
            )
            // Serves the per-channel, time-ordered range queries in loadMessages.
            db.execSQL("CREATE INDEX messages_channel_ts ON messages (channel_url, created_at)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun getChannelFromCache(channelUrl: String): BaseChannel? = channels[channelUrl]

    /** Stores the channel; one that comes [fromServer] is no longer dirty. */
    fun upsertChannel(channel: BaseChannel, fromServer: Boolean): BaseChannel {
        // Only GroupChannel carries the flag. markChannelsDirty sets it when the event stream
        // breaks, and a fresh server copy clears it.
        if (fromServer && channel is GroupChannel) channel.isDirty = false
        channels[channel.url] = channel
        return channel
    }

    fun markChannelsDirty() = channels.values.forEach { if (it is GroupChannel) it.isDirty = true }

    fun deleteChannel(channelUrl: String) {
        channels.remove(channelUrl)
        // Also drops every cached message of the channel, sent and unsent.
        db.writableDatabase.delete("messages", "channel_url = ?", arrayOf(channelUrl))
    }

    fun subscribeLocalMessageHandler(id: String, handler: LocalMessageHandler) {
        localMessageHandlers[id] = handler
    }

    fun unsubscribeLocalMessageHandler(id: String) {
        localMessageHandlers.remove(id)
    }

    /**
     * Stores the messages; an unsent copy with the same request id is replaced, and what that did
     * goes to every local message handler.
     */
    fun upsertMessages(channel: BaseChannel, messages: List<BaseMessage>): List<MessageUpsertResult> {
        // The lock keeps batches from interleaving. Inside it, a failure skips
        // setTransactionSuccessful, so endTransaction rolls the whole batch back and the exception
        // leaves before any handler hears of it.
        val results = synchronized(this) {
            val database = db.writableDatabase
            database.beginTransaction()
            try {
                messages.map { upsertMessage(database, it) }.also { database.setTransactionSuccessful() }
            } finally {
                database.endTransaction()
            }
        }
        // Handlers run after the lock is released, once per message each, NOTHING results
        // included.
        results.forEach { result -> localMessageHandlers.values.forEach { it.onUpsert(result) } }
        return results
    }

    private fun upsertMessage(database: SQLiteDatabase, message: BaseMessage): MessageUpsertResult {
        // Without a request id there is no unsent copy to find, so previous stays null.
        val previous = if (message.requestId.isEmpty()) null else loadByKey(unsentKey(message.requestId))
        // Example: a PENDING message with request id r1 is stored as req:r1. Its SUCCEEDED copy
        // with id 7 then gives PENDING_TO_SUCCEEDED, deleting row req:r1 and inserting id:7. A
        // repeated PENDING, or a FAILED with no earlier copy, gives NOTHING.
        val type = when (message.sendingStatus) {
            SendingStatus.PENDING -> when (previous?.sendingStatus) {
                null -> UpsertType.PENDING_CREATED
                SendingStatus.FAILED -> UpsertType.FAILED_TO_PENDING
                else -> UpsertType.NOTHING
            }
            SendingStatus.FAILED -> if (previous?.sendingStatus == SendingStatus.PENDING) UpsertType.PENDING_TO_FAILED else UpsertType.NOTHING
            SendingStatus.SUCCEEDED -> when (previous?.sendingStatus) {
                SendingStatus.PENDING -> UpsertType.PENDING_TO_SUCCEEDED
                SendingStatus.FAILED -> UpsertType.FAILED_TO_SUCCEEDED
                else -> UpsertType.NOTHING
            }
            else -> UpsertType.NOTHING
        }
        if (previous != null) database.delete("messages", "row_key = ?", arrayOf(unsentKey(previous.requestId)))
        val values = ContentValues().apply {
            put("row_key", if (message.sendingStatus == SendingStatus.SUCCEEDED) sentKey(message.messageId) else unsentKey(message.requestId))
            put("message_id", message.messageId)
            put("request_id", message.requestId)
            put("channel_url", message.channelUrl)
            put("created_at", message.createdAt)
            put("sending_status", message.sendingStatus.name)
            put("json", BaseMessage.toJson(message))
        }
        // Replacing on a key clash means a sent message received twice overwrites its row instead
        // of failing.
        database.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return MessageUpsertResult(previous, message, type)
    }

    /** Changes a cached sent message in place when [change] says it changed. */
    fun updateMessage(channel: BaseChannel, messageId: Long, change: (BaseMessage) -> Boolean) {
        // Only cached sent messages can change. change edits the loaded copy, and a true result
        // sends it back through upsertMessages, so local handlers hear of it too.
        loadMessage(messageId)?.takeIf(change)?.let { upsertMessages(channel, listOf(it)) }
    }

    fun deleteMessagesByIds(channelUrl: String, messageIds: List<Long>) {
        messageIds.forEach {
            // Removes only sent rows, one statement per id, outside any transaction.
            db.writableDatabase.delete("messages", "row_key = ? AND channel_url = ?", arrayOf(sentKey(it), channelUrl))
        }
    }

    fun loadMessage(messageId: Long): BaseMessage? = loadByKey(sentKey(messageId))

    /** Sent messages around [ts]: the newest [prevLimit] before it, the oldest [nextLimit] after it (-1: all). */
    fun loadMessages(channelUrl: String, ts: Long, prevLimit: Int, nextLimit: Int, inclusive: Boolean): List<BaseMessage> {
        val sent = "SELECT json FROM messages WHERE channel_url = ? AND sending_status = ? AND created_at"
        val status = SendingStatus.SUCCEEDED.name
        // Fetched newest-first so LIMIT keeps the rows nearest ts, then reversed. With messages at
        // 80, 90, 95, 100 and 110, ts 100 and limits 2 and 1, the result is 90 and 95, then 100 if
        // inclusive, then 110. Messages at exactly ts are left out when inclusive is false.
        val before = query("$sent < ? ORDER BY created_at DESC LIMIT ?", channelUrl, status, ts, prevLimit).reversed()
        val at = if (inclusive) query("$sent = ? ORDER BY message_id", channelUrl, status, ts) else emptyList()
        val after = query("$sent > ? ORDER BY created_at ASC LIMIT ?", channelUrl, status, ts, nextLimit)
        return before + at + after
    }

    fun loadPendingMessages(channel: BaseChannel): List<BaseMessage> = loadUnsent(channel, SendingStatus.PENDING)

    fun loadFailedMessages(channel: BaseChannel): List<BaseMessage> = loadUnsent(channel, SendingStatus.FAILED)

    /** Deletes those of [messages] that are failed ones; returns their request ids. */
    fun deleteFailedMessages(channel: BaseChannel, messages: List<BaseMessage>): List<String> = messages.map { it.requestId }.filter {
        // Keeps a request id only if its delete removed a failed row of this channel. Pending,
        // sent or other channels' ids drop out, and a repeated id is listed once.
        db.writableDatabase.delete(
            "messages",
            "row_key = ? AND channel_url = ? AND sending_status = ?",
            arrayOf(unsentKey(it), channel.url, SendingStatus.FAILED.name)
        ) > 0
    }

    fun deleteAllFailedMessages(channel: BaseChannel) {
        db.writableDatabase.delete("messages", "channel_url = ? AND sending_status = ?", arrayOf(channel.url, SendingStatus.FAILED.name))
    }

    fun runMessageSync(channel: GroupChannel, prioritized: Boolean) {
        if (prioritized) messageSyncManager.runFirst(channel) else messageSyncManager.enqueueChannels(listOf(channel))
    }

    fun stopMessageSync(channel: GroupChannel) = messageSyncManager.dispose(listOf(channel.url))

    private fun loadUnsent(channel: BaseChannel, status: SendingStatus): List<BaseMessage> =
        query("SELECT json FROM messages WHERE channel_url = ? AND sending_status = ? ORDER BY created_at", channel.url, status.name)

    private fun loadByKey(key: String): BaseMessage? = query("SELECT json FROM messages WHERE row_key = ?", key).firstOrNull()

    /**
     * toList runs inside use because the sequence is lazy, and reading it after the cursor closes
     * would fail.
     */
    private fun query(sql: String, vararg args: Any): List<BaseMessage> =
        db.readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }
                .map { BaseMessage.gson.fromJson(it, UserMessage::class.java) }
                .toList()
        }

    private fun sentKey(messageId: Long) = "id:$messageId"

    private fun unsentKey(requestId: String) = "req:$requestId"

    companion object {
        private const val DB_NAME = "chat_cache.db"
    }
}
