package com.sendbird.android.internal.utils

import android.os.Handler
import android.os.Looper
import com.sendbird.android.internal.caching.MessageUpsertResult
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.shadow.com.google.gson.JsonArray
import java.util.Objects

/** Posts [block] with [callback] to the main thread; nothing happens when there is no callback. */
internal fun <T> runOnThreadOption(callback: T?, block: (T) -> Unit) {
    // A null callback posts nothing, so [block] never runs.
    if (callback == null) return
    // [block] runs later on the main thread, never before this returns.
    Handler(Looper.getMainLooper()).post { block(callback) }
}

/** The messages that an upsert turned from pending or failed into sent ones. */
internal fun List<MessageUpsertResult>.filterMapToSentMessages(): List<BaseMessage> = filter {
    // Upserts of any other type are dropped.
    it.type == MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED ||
        it.type == MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED
}.map { it.upsertedMessage }

internal fun Collection<String>.toJsonArray(): JsonArray = JsonArray().also { array -> forEach { array.add(it) } }

internal object HashUtils {
    /**
     * Objects.hash of one value is 31 plus its hash, not the hash itself.
     */
    fun generateHashCode(vararg values: Any?): Int = Objects.hash(*values)
}
