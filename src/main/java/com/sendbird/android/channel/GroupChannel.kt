package com.sendbird.android.channel

import com.sendbird.android.message.BaseMessage
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.user.MemberState
import java.util.concurrent.atomic.AtomicLong

class GroupChannel internal constructor(url: String) : BaseChannel(url, ChannelType.GROUP) {
    /**
     * These fields are volatile because the event thread writes them through update while other
     * threads read them.
     */
    @Volatile
    var myMemberState: MemberState = MemberState.NONE
        private set

    @Volatile
    var isSuper: Boolean = false
        private set

    @Volatile
    var lastMessage: BaseMessage? = null
        private set

    /** Set while the cached instance may be stale: between a broken event stream and a refresh. */
    @Volatile
    internal var isDirty: Boolean = false

    internal val isMessageCacheSupported: Boolean = true

    /** The time range that the message sync has copied into the local cache. */
    @Volatile
    internal var messageChunk: MessageChunk? = null

    internal val lastSyncedChangeLogTs = AtomicLong()

    override fun update(json: JsonObject) {
        super.update(json)
        // Upper-cased to match the enum; an unknown state makes valueOf throw.
        json["member_state"]?.let { myMemberState = MemberState.valueOf(it.asString.uppercase()) }
        json["is_super"]?.let { isSuper = it.asBoolean }
        // An explicit JSON null clears lastMessage; a missing key leaves it.
        json["last_message"]?.let { lastMessage = if (it.isJsonNull) null else BaseMessage.fromJson(it) }
    }
}
