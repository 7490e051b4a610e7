/*
 * Completes a load-previous request on a message collection, following the same error-or-result
 * order as the load-next callback but for earlier messages.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseMessagesHandler
import java.util.concurrent.atomic.AtomicReference

internal class LoadPreviousCallback(
    private val errorRef: AtomicReference<SendbirdException?>,
    private val collection: MessageCollection,
    private val handler: BaseMessagesHandler?,
    private val loadResult: AtomicReference<MessageCollection.LoadResult>
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        val error = errorRef.get()
        // A stored error is passed on alone, with null messages and no collection notification.
        if (error != null) {
            handler?.onResult(null, error)
        } else {
            // The collection is notified of the change before the handler receives the loaded
            // page.
            collection.notifyDataSetChanged()
            handler?.onResult(loadResult.get().messages, null)

            // notify messages that are now sent
            val upsertToSentMessages = loadResult.get().upsertToSentMessages
            // Messages the load result marks as now sent are reported after the handler call, and
            // nothing is reported when that list is empty.
            if (upsertToSentMessages.isNotEmpty()) {
                collection.notifyMessagesUpdated(
                    CollectionEventSource.EVENT_MESSAGE_SENT,
                    upsertToSentMessages
                )
            }
        }
    }
}
