/*
 * Callbacks through which results and events reach the app. The one-method ones are fun
 * interfaces, so a lambda can be passed, as the example does for loadPrevious. Each result comes
 * with a SendbirdException parameter for the error case.
 */
package com.sendbird.android.handler

import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.MessageContext
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.message.BaseMessage

fun interface BaseMessagesHandler {
    fun onResult(messages: List<BaseMessage>?, e: SendbirdException?)
}

fun interface CompletionHandler {
    fun onResult(e: SendbirdException?)
}

fun interface RemoveFailedMessagesHandler {
    /** [requestIds] are those of the failed messages that were deleted. */
    fun onResult(requestIds: List<String>?, e: SendbirdException?)
}

interface MessageChangeLogsHandler {
    fun onResult(updated: List<BaseMessage>, deleted: List<Long>, token: String?)
}

/**
 * Two results for one initialize: what the cache held and what the server returned.
 */
interface MessageCollectionInitHandler {
    fun onCacheResult(cachedList: List<BaseMessage>?, e: SendbirdException?)
    fun onApiResult(apiResultList: List<BaseMessage>?, e: SendbirdException?)
}

/**
 * The context's source tells which CollectionEventSource caused each change.
 */
interface MessageCollectionHandler {
    fun onMessagesAdded(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>)
    fun onMessagesUpdated(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>)
    fun onMessagesDeleted(context: MessageContext, channel: GroupChannel, messages: List<BaseMessage>)
    fun onChannelUpdated(context: MessageContext, channel: GroupChannel)
    fun onChannelDeleted(context: MessageContext, channelUrl: String)
    fun onHugeGapDetected()
}
