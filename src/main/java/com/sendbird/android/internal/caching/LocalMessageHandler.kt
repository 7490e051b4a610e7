package com.sendbird.android.internal.caching

import com.sendbird.android.message.BaseMessage

/** Told of every message that the local cache stores. */
internal interface LocalMessageHandler {
    /**
     * Called once per stored message, after the batch commits.
     */
    fun onUpsert(upsertResult: MessageUpsertResult)
    fun onCancelled(canceledMessage: BaseMessage)
}
