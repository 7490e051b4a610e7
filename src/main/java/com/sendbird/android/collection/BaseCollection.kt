/*
 * Holds a collection's lifecycle state and turns the channel manager's events into the abstract
 * on* hooks. registerEventHandler subscribes one handler under a per-instance id. That handler
 * drops events for non-group channels, tags each remaining event with a CollectionEventSource and
 * forwards reconnect notices unchanged. dispose moves the state to DISPOSED and unsubscribes under
 * lifecycleLock, and throwIfNotLive guards calls that need an initialized collection.
 */
package com.sendbird.android.collection

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.channel.InternalGroupChannelHandler
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.message.BaseMessage

/**
 * A collection's lifecycle, and the server's events for its channel turned into the on* calls;
 * the subclass registers the event handler.
 */
abstract class BaseCollection internal constructor(
    internal val context: SendbirdContext,
    internal val channelManager: ChannelManager,
) {
    /**
     * Volatile because isLive and isDisposed read it without taking lifecycleLock.
     */
    @Volatile
    internal var collectionLifecycle = CollectionLifecycle.CREATED

    internal val lifecycleLock = Any()
    /**
     * ChannelManager keeps handlers in a map by id, and subscribe replaces the handler on a clash,
     * so the id carries this instance's identity hash to keep collections apart.
     */
    private val baseHandlerId = "BASE_COLLECTION_HANDLER_ID_" + System.identityHashCode(this)

    /**
     * Only INITIALIZED counts; a collection in INITIALIZED_CACHE is not yet live.
     */
    fun isLive(): Boolean = collectionLifecycle == CollectionLifecycle.INITIALIZED

    fun isDisposed(): Boolean = collectionLifecycle == CollectionLifecycle.DISPOSED

    @Throws(SendbirdException::class)
    internal fun throwIfNotLive() {
        // The disposed test comes first so a disposed collection reports that error instead of the
        // not-initialized one, which the second test would also raise.
        if (isDisposed()) throw SendbirdException("Collection has been disposed.", 800600)
        if (!isLive()) throw SendbirdException("Collection has not been initialized.", 800100)
    }

    internal open fun registerEventHandler() {
        channelManager.subscribe(baseHandlerId, object : InternalGroupChannelHandler() {
            override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                // Each received message reaches the subclass one at a time, with the channel
                // already narrowed to GroupChannel.
                if (channel is GroupChannel) onMessageAdded(CollectionEventSource.EVENT_MESSAGE_RECEIVED, channel, message)
            }

            override fun onMessageDeleted(channel: BaseChannel, msgId: Long) {
                if (channel is GroupChannel) onMessageDeleted(CollectionEventSource.EVENT_MESSAGE_DELETED, channel, msgId)
            }

            override fun onChannelChanged(channel: BaseChannel) {
                if (channel is GroupChannel) onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_CHANGED, channel)
            }

            override fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {
                // Only the url and type arrive here, so the type, not a cast, selects group
                // channels.
                if (channelType == ChannelType.GROUP) onChannelDeleted(CollectionEventSource.EVENT_CHANNEL_DELETED, channelUrl)
            }

            override fun onReconnectStarted() = this@BaseCollection.onReconnectStarted()

            override fun onReconnected() = this@BaseCollection.onReconnected()
        })
    }

    internal open fun unregisterEventHandler() {
        // Removes by id; a second call finds nothing and changes nothing.
        channelManager.unsubscribe(true, baseHandlerId)
    }

    open fun dispose() {
        // Under the lock, the state change and the unsubscribe form one step against other holders
        // of the lock; a second dispose just repeats both.
        synchronized(lifecycleLock) {
            collectionLifecycle = CollectionLifecycle.DISPOSED
            unregisterEventHandler()
        }
    }

    internal abstract fun onMessageAdded(collectionEventSource: CollectionEventSource, channel: GroupChannel, message: BaseMessage)
    internal abstract fun onMessagesUpdated(collectionEventSource: CollectionEventSource, channel: GroupChannel, messages: List<BaseMessage>)
    internal abstract fun onMessageDeleted(collectionEventSource: CollectionEventSource, channel: GroupChannel, msgId: Long)
    internal abstract fun onChannelUpdated(collectionEventSource: CollectionEventSource, channel: GroupChannel)
    internal abstract fun onChannelsUpdated(collectionEventSource: CollectionEventSource, channels: List<GroupChannel>)
    internal abstract fun onChannelDeleted(collectionEventSource: CollectionEventSource, channel: GroupChannel)
    internal abstract fun onChannelDeleted(collectionEventSource: CollectionEventSource, channelUrl: String)
    internal abstract fun onReconnectStarted()
    internal abstract fun onReconnected()
}
