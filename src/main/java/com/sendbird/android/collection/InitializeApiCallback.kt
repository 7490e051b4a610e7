/*
 * Reports the API phase of a message collection's initialization to the optional init handler,
 * reading the error and load result from atomic references set before it runs.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler
import java.util.concurrent.atomic.AtomicReference

internal class InitializeApiCallback(
    private val apiError: AtomicReference<SendbirdException>,
    private val collection: MessageCollection,
    private val handler: MessageCollectionInitHandler?,
    private val apiLoadResult: AtomicReference<MessageCollection.LoadResult>
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        val error = apiError.get()
        // An error takes precedence: the handler gets null messages and no data-set or sent
        // notification follows.
        if (error != null) {
            handler?.onApiResult(null, error)
        } else {
            // no error. load all messages
            collection.notifyDataSetChanged()
            // The collection is refreshed before the handler gets the loaded messages, and
            // messages that became sent are reported only afterwards.
            handler?.onApiResult(apiLoadResult.get().messages, null)

            // notify messages that are now sent
            val upsertToSentMessages = apiLoadResult.get().upsertToSentMessages
            // An empty list triggers no update event.
            if (upsertToSentMessages.isNotEmpty()) {
                collection.notifyMessagesUpdated(
                    CollectionEventSource.EVENT_MESSAGE_SENT,
                    upsertToSentMessages
                )
            }
        }
    }
}
