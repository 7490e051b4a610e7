/*
 * Reports the cache phase of a message collection's initialization to the optional init handler,
 * depending on whether a cache error was stored before it runs.
 */
package com.sendbird.android.collection

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MessageCollectionInitHandler
import java.util.concurrent.atomic.AtomicReference

internal class InitializeCacheCallback(
    private val cacheError: AtomicReference<Exception?>,
    private val collection: MessageCollection,
    private val handler: MessageCollectionInitHandler?
) : (MessageCollection) -> Unit {
    override fun invoke(it: MessageCollection) {
        val error = cacheError.get()
        if (error != null) {
            // cache load failed
            handler?.onCacheResult(
                null,
                SendbirdException(error)
            )
        } else {
            // load cached messages
            collection.notifyDataSetChanged(true)
            // notifyDataSetChanged(true) runs first, so the collection is refreshed before the
            // handler receives the cached messages.
            handler?.onCacheResult(collection.cachedMessages.copyToList(), null)
        }
    }
}
