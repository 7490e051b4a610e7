/*
 * Keeps an ordered in-memory window of one group channel's sent messages around startingPoint. The
 * window is filled from the local cache and the server and kept current by channel events, local
 * send-state changes and changelogs, and changes are reported to messageCollectionHandler.
 * initialize runs on the single-thread worker in a cache phase and then an API phase, and loadNext
 * and loadPrevious, queued on the same worker, page outward and update the paging flags.
 * oldestSyncedTs and latestSyncedTs bound the span confirmed by the server; after a reconnect,
 * checkChanges requests changelogs and checkHugeGapAndFillGap fills unconfirmed spans on separate
 * executors. Paging needs initialize first, and dispose stops all four executors.
 */
package com.sendbird.android.collection

import android.util.Log
import com.sendbird.android.SortOrder
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseMessagesHandler
import com.sendbird.android.handler.CompletionHandler
import com.sendbird.android.handler.MessageChangeLogsHandler
import com.sendbird.android.handler.MessageCollectionHandler
import com.sendbird.android.handler.MessageCollectionInitHandler
import com.sendbird.android.handler.RemoveFailedMessagesHandler
import com.sendbird.android.internal.caching.LocalMessageHandler
import com.sendbird.android.internal.caching.MessageUpsertResult
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.channel.InternalGroupChannelHandler
import com.sendbird.android.internal.handler.TokenDataSource
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message.MessageManager
import com.sendbird.android.internal.message.MessageRepository
import com.sendbird.android.internal.message.SortedMessageList
import com.sendbird.android.internal.message.isEnabled
import com.sendbird.android.internal.utils.AtomicLongEx
import com.sendbird.android.internal.utils.CancelableExecutorService
import com.sendbird.android.internal.utils.filterMapToSentMessages
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReactionEvent
import com.sendbird.android.message.ReplyType
import com.sendbird.android.message.ThreadInfoUpdateEvent
import com.sendbird.android.message.UserMessage
import com.sendbird.android.params.GapCheckParams
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent
import com.sendbird.android.user.MemberState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * startingPoint is the timestamp the window opens at. Long.MAX_VALUE means the newest end, so
 * _hasNext starts false, and any other value starts it true. Both 0L and Long.MAX_VALUE leave the
 * synced span empty, with oldestSyncedTs above latestSyncedTs. Another value, such as 1000, seeds
 * both bounds at 1000.
 */
class MessageCollection(
    context: SendbirdContext,
    channelManager: ChannelManager,
    private val messageManager: MessageManager,
    val channel: GroupChannel,
    private val params: MessageListParams,
    val startingPoint: Long,
) : BaseCollection(context, channelManager) {
    /**
     * Suffixed with this object's identity hash so that several collections, even on the same
     * channel, subscribe under distinct keys; unregisterEventHandler unsubscribes by exactly these
     * strings.
     */
    private val messageCollectionChannelHandlerId = "MESSAGE_COLLECTION_CHANNEL_HANDLER_ID_" + System.identityHashCode(this)
    private val messageLifecycleHandlerId = "COLLECTION_MESSAGE_LIFECYCLE_HANDLER_ID_" + System.identityHashCode(this)
    private val localMessageHandlerId = "COLLECTION_LOCAL_MESSAGE_HANDLER_ID_" + System.identityHashCode(this)
    /**
     * Performs every cache and server fetch for this channel with the same params, so page sizes
     * and filters match the in-memory window.
     */
    private val repository = MessageRepository(context, channel, params, channelManager, messageManager)
    /**
     * Gate for letting event-delivered messages extend latestSyncedTs. It is reset when a
     * reconnect starts and set again only after a gap fill or the synced check in
     * checkHugeGapAndFillGap finishes, so messages arriving while a gap may still lie below them
     * do not mark that gap as synced.
     */
    private val concatEventMessageTs = AtomicBoolean()

    /**
     * Pending, failed and canceled local messages reach the handler through the local message
     * handler without being inserted here. The sort direction follows params.reverse, while
     * oldestMessage and latestMessage are read as timestamps regardless of direction.
     */
    internal val cachedMessages = SortedMessageList(if (params.reverse) SortOrder.DESC else SortOrder.ASC)
    /**
     * A single thread, so initialize, loadNext, loadPrevious, poll event handling and
     * failed-message removal run one at a time in submission order.
     */
    private val worker = CancelableExecutorService.newSingleThreadExecutor("mc-w")
    /**
     * Gap filling toward newer messages, toward older messages and the huge gap check each get
     * their own single thread, so a long fill does not queue behind paging on worker. They do
     * share cachedMessages and the synced timestamps with it.
     */
    private val fillNextGapWorker = CancelableExecutorService.newSingleThreadExecutor("mc-ngap")
    private val fillPreviousGapWorker = CancelableExecutorService.newSingleThreadExecutor("mc-pgap")
    private val hugeGapDetectWorker = CancelableExecutorService.newSingleThreadExecutor("mc-hgap")

    /**
     * Changelog token kept between requestChangeLogs calls: it is replaced by each result's token
     * and cleared by invalidateToken.
     */
    internal var lastSyncedToken: String? = null

    /**
     * Volatile because worker, the gap-fill threads and callers reading hasNext all touch it
     * without a lock. It is seeded by the constructor rule: false only when starting from
     * Long.MAX_VALUE.
     */
    @Volatile
    private var _hasNext = startingPoint != Long.MAX_VALUE

    @Volatile
    private var _hasPrevious = true
    /**
     * Reads false, with a warning, while collectionLifecycle.initializeCache() is false, so
     * loadNext and other callers treat the collection as uninitialized rather than acting on the
     * provisional value seeded from startingPoint.
     */
    val hasNext: Boolean
        get() {
            if (!collectionLifecycle.initializeCache()) {
                Logger.w("Collection is not initialized.")
                return false
            }

            return _hasNext
        }

    /**
     * Same gate as hasNext, applied to _hasPrevious.
     */
    val hasPrevious: Boolean
        get() {
            if (!collectionLifecycle.initializeCache()) {
                Logger.w("Collection is not initialized.")
                return false
            }

            return _hasPrevious
        }

    /**
     * Lower bound of the server-confirmed span. The AtomicLongEx(Long.MAX_VALUE) value is
     * overwritten at once by the apply block. Fills and loads move it only downward through
     * setIfSmaller, apart from the plain set calls in initialize, which place it at the oldest
     * cached message.
     */
    private val oldestSyncedTs = AtomicLongEx(Long.MAX_VALUE).apply {
        set(if (startingPoint == 0L) Long.MAX_VALUE else startingPoint)
    }
    /**
     * Upper bound, mirroring oldestSyncedTs. It is seeded to startingPoint unless that is
     * Long.MAX_VALUE, in which case 0 leaves the span empty until initialize or a fill sets it.
     * Fills, loads and events only raise it through setIfBigger.
     */
    private val latestSyncedTs = AtomicLongEx(0).apply {
        set(if (startingPoint != Long.MAX_VALUE) startingPoint else 0L)
    }

    /**
     * Subscribes to channel and local-message events during construction, so events reach the
     * lifecycle-gated notify methods from the start. Message sync for this channel is then started
     * through the cache manager with true, the flag dispose later passes as false.
     */
    init {
        registerEventHandler()
        collectionLifecycle = CollectionLifecycle.CREATED
        channelManager.channelCacheManager.runMessageSync(channel, true)
    }

    /**
     * Assignments made after dispose are ignored with a warning, so a disposed collection cannot
     * be given a handler again.
     */
    var messageCollectionHandler: MessageCollectionHandler? = null
        set(value) {
            if (isDisposed()) {
                Logger.w("MessageCollectionHandler is not set because collection has been disposed")
                return
            }

            field = value
        }

    /**
     * Passes once initialization has started; it throws for CREATED or DISPOSED and lets any other
     * state through. The removal methods call it on the worker because the lifecycle can change
     * between their synchronous check and the queued task running.
     */
    @Throws(SendbirdException::class)
    private fun throwIfNotInitializeStarted() {
        if (collectionLifecycle.initializeStarted()) return

        when (collectionLifecycle) {
            CollectionLifecycle.DISPOSED -> throw SendbirdException("Collection has been disposed.", 800600)
            CollectionLifecycle.CREATED -> throw SendbirdException("Collection has not been initialized.", 800100)
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Makes two subscriptions: channel events from channelManager and local send-state results
     * from the cache manager. The received and sent callbacks in the channel subscription are left
     * empty.
     */
    override fun registerEventHandler() {
        super.registerEventHandler()
        channelManager.subscribe(messageCollectionChannelHandlerId, object : InternalGroupChannelHandler() {
            override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {}

            override fun onUpdated(channel: BaseChannel, message: BaseMessage) {
                // Forwards only group-channel updates; onMessagesUpdated then drops any that
                // belong to other channels.
                if (channel is GroupChannel) onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, channel, listOf(message))
            }

            override fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {
                // Reactions are applied only to a message already in cachedMessages.
                // applyReactionEvent reports whether the message changed, so an event that alters
                // nothing produces no callback. isUpdated can be true only when the lookup found a
                // message, which is why message!! cannot throw.
                if (isCurrentChannel(channel.url) && channel is GroupChannel && isLive()) {
                    val message = cachedMessages[reactionEvent.messageId]
                    val isUpdated = message?.applyReactionEvent(reactionEvent) ?: false
                    if (isUpdated) {
                        onMessagesUpdated(
                            CollectionEventSource.EVENT_REACTION_UPDATED,
                            channel,
                            listOf(message!!)
                        )
                    }
                }
            }

            // Same pattern as reactions, keyed by the thread event's target message id.
            override fun onThreadInfoUpdated(channel: BaseChannel, threadInfoUpdateEvent: ThreadInfoUpdateEvent) {
                if (isCurrentChannel(channel.url) && channel is GroupChannel && isLive()) {
                    val message = cachedMessages[threadInfoUpdateEvent.targetMessageId]
                    val isUpdated = message?.applyThreadInfoUpdateEvent(threadInfoUpdateEvent) ?: false
                    if (isUpdated) {
                        onMessagesUpdated(
                            CollectionEventSource.EVENT_THREAD_INFO_UPDATED,
                            channel,
                            listOf(message!!)
                        )
                    }
                }
            }

            override fun onSent(channel: BaseChannel, message: BaseMessage) {}
            // Uses the collection's own channel, since the poll event carries none. The work goes
            // to worker so that scanning cachedMessages is serialized with loads. Only messages
            // whose poll actually changed are passed on, and an empty list yields no add, update
            // or delete callback.
            override fun onPollUpdated(event: PollUpdateEvent) {
                if (!isCurrentChannel(channel.url) || !isLive()) return

                worker.submit {
                    val messages = getMessagesWithPoll(event.poll.id).filter {
                        it.applyPollUpdateEvent(event)
                    }
                    onMessagesUpdated(
                        CollectionEventSource.EVENT_POLL_UPDATED,
                        channel,
                        messages
                    )
                }
            }

            override fun onPollVoted(event: PollVoteEvent) {
                // Votes are ignored entirely unless the payload filter asks for poll details.
                if (!isCurrentChannel(channel.url) || !isLive() || !params.messagePayloadFilter.includePollDetails) return
                worker.submit {
                    val messages = getMessagesWithPoll(event.pollId).filter {
                        it.applyPollVoteEvent(event)
                    }
                    onMessagesUpdated(
                        CollectionEventSource.EVENT_POLL_VOTED,
                        channel,
                        messages
                    )
                }
            }
        })

        channelManager.channelCacheManager.subscribeLocalMessageHandler(
            localMessageHandlerId,
            object : LocalMessageHandler {
                // Every local send-state change arrives here. The result is dropped if cloning
                // yields null, if it belongs to another channel, if its type is NOTHING, or if
                // params would not list it.
                override fun onUpsert(upsertResult: MessageUpsertResult) {
                    Logger.dev("upsert result: $upsertResult")
                    val upsertedMessage = BaseMessage.clone(upsertResult.upsertedMessage) ?: return
                    val deletedMessage = upsertResult.deletedMessage
                    if (!isCurrentChannel(upsertedMessage.channelUrl)) {
                        Logger.dev("doesn't belong to current channel. current: ${channel.url}, upserted channel: ${upsertedMessage.channelUrl}")
                        return
                    } else if (upsertResult.type == MessageUpsertResult.UpsertType.NOTHING) {
                        Logger.dev("result type NOTHING")
                        return
                    } else if (!params.belongsTo(upsertedMessage)) {
                        Logger.dev("message doesn't belong to param")
                        return
                    }

                    when (upsertResult.type) {
                        // Replies, whose parentMessageId is above 0, first get their parent
                        // attached on the worker; other pending messages are reported as added
                        // straight away. Neither kind is inserted into cachedMessages.
                        MessageUpsertResult.UpsertType.PENDING_CREATED -> {
                            if (upsertedMessage.parentMessageId > 0) {
                                applyParentMessageAndNotify(upsertedMessage)
                            } else {
                                notifyMessagesAdded(
                                    CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED,
                                    listOf(upsertedMessage)
                                )
                            }
                        }

                        // Reported only when the upsert result also carries a deletedMessage.
                        MessageUpsertResult.UpsertType.PENDING_TO_FAILED -> {
                            if (deletedMessage != null) {
                                notifyMessagesUpdated(
                                    CollectionEventSource.LOCAL_MESSAGE_FAILED,
                                    listOf(upsertedMessage)
                                )
                            }
                        }

                        MessageUpsertResult.UpsertType.FAILED_TO_PENDING -> {
                            notifyMessagesUpdated(
                                CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED,
                                listOf(upsertedMessage)
                            )
                        }

                        // When the window already reaches the newest end, the sent message is
                        // inserted directly. It is reported as updated, not added, because the
                        // handler already received it in its pending or failed form.
                        // latestSyncedTs moves only while event concatenation is enabled.
                        MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED,
                        MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED -> {
                            if (!_hasNext) {
                                val addedOrUpdated = cachedMessages.insertAllIfNotExist(listOf(upsertedMessage))
                                if (addedOrUpdated.isNotEmpty()) {
                                    if (concatEventMessageTs.get()) {
                                        latestSyncedTs.setIfBigger(addedOrUpdated[0].createdAt)
                                    }
                                    notifyMessagesUpdated(
                                        CollectionEventSource.EVENT_MESSAGE_SENT,
                                        addedOrUpdated
                                    )
                                }
                            } else {
                                // With newer pages still unloaded, inserting here could place the
                                // message after a gap, so loadNext fetches forward first. If that
                                // brings the sent message into cachedMessages, it is reported as
                                // updated. Otherwise the local copy in deletedMessage is reported
                                // as deleted, so the handler drops it.
                                if (deletedMessage != null) {
                                    loadNext(BaseMessagesHandler { _, _ ->
                                        if (cachedMessages.contains(upsertedMessage)) {
                                            latestSyncedTs.setIfBigger(upsertedMessage.createdAt)
                                            notifyMessagesUpdated(
                                                CollectionEventSource.EVENT_MESSAGE_SENT,
                                                listOf(upsertedMessage)
                                            )
                                        } else {
                                            notifyMessagesDeleted(
                                                CollectionEventSource.EVENT_MESSAGE_SENT,
                                                listOf(deletedMessage)
                                            )
                                        }
                                    })
                                }
                            }
                        }

                        // Translations only refresh messages already in the window; unknown
                        // messages are not added.
                        MessageUpsertResult.UpsertType.TRANSLATED -> {
                            val isUpdated = cachedMessages.updateIfExist(upsertedMessage)
                            if (isUpdated) {
                                notifyMessagesUpdated(
                                    CollectionEventSource.EVENT_MESSAGE_UPDATED,
                                    listOf(upsertedMessage)
                                )
                            }
                        }

                        else -> {
                            // Do nothing
                        }
                    }

                    when (upsertResult.type) {
                        MessageUpsertResult.UpsertType.PENDING_CREATED,
                        MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED,
                        -> refreshPendingLiveData()
                        MessageUpsertResult.UpsertType.PENDING_TO_FAILED,
                        MessageUpsertResult.UpsertType.FAILED_TO_PENDING,
                        -> {
                            refreshPendingLiveData()
                            refreshFailedLiveData()
                        }
                        MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED,
                        -> refreshFailedLiveData()
                        else -> {
                            // Do nothing
                        }
                    }
                }

                // The canceled message is reported as updated with LOCAL_MESSAGE_CANCELED;
                // cachedMessages is not changed.
                override fun onCancelled(canceledMessage: BaseMessage) {
                    if (!isCurrentChannel(canceledMessage.channelUrl)) return

                    notifyMessagesUpdated(
                        CollectionEventSource.LOCAL_MESSAGE_CANCELED,
                        listOf(canceledMessage)
                    )
                    refreshPendingLiveData()
                }
            },
        )
    }

    /**
     * Runs on worker because the parent may have to be read from the local database. Lookup order
     * is the in-memory window first, then the cache manager when local caching is on. A parent
     * found in neither place leaves the reply unchanged, and the reply is still reported as added.
     */
    private fun applyParentMessageAndNotify(childMessage: BaseMessage) {
        Logger.dev("messageId: ${childMessage.messageId}, parentMessageId: ${childMessage.parentMessageId}")
        worker.submit {
            var parentMessage = cachedMessages[childMessage.parentMessageId]
            Logger.dev("parent from mem: ${parentMessage?.message}")
            if (parentMessage == null && context.useLocalCache) {
                parentMessage = channelManager.channelCacheManager.loadMessage(childMessage.parentMessageId)
                Logger.dev("parent from db: ${parentMessage?.message}")
            }

            if (parentMessage != null) {
                childMessage.applyParentMessage(parentMessage)
            }
            runOnThreadOption(
                this,
            ) { notifyMessagesAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, listOf(childMessage)) }
        }
    }

    /**
     * Removes both subscriptions made in registerEventHandler, using the same identity-based keys.
     */
    override fun unregisterEventHandler() {
        super.unregisterEventHandler()
        Logger.dev("unregister")
        channelManager.unsubscribe(true, messageCollectionChannelHandlerId)
        channelManager.channelCacheManager.unsubscribeLocalMessageHandler(localMessageHandlerId)
    }

    /**
     * Holds lifecycleLock while disposing. The base dispose runs first; then message sync is
     * stopped and rerun with false, all four executors are shut down, the repository is released
     * and both paging flags are cleared.
     */
    override fun dispose() = synchronized(lifecycleLock) {
        Logger.i(">> MessageCollection::dispose()")
        super.dispose()
        channelManager.channelCacheManager.run {
            stopMessageSync(channel)
            runMessageSync(channel, false)
        }
        worker.shutdownNow()
        fillNextGapWorker.shutdownNow()
        fillPreviousGapWorker.shutdownNow()
        hugeGapDetectWorker.shutdownNow()
        repository.dispose()
        _hasNext = false
        _hasPrevious = false
        messageCollectionHandler = null
    }

    /**
     * Returns only messages held in the window. Pending and failed ones come from
     * getPendingMessages and failedMessages, which read the cache manager instead.
     */
    fun getSucceededMessages(): List<BaseMessage> {
        if (!collectionLifecycle.initializeCache()) {
            Logger.w("Collection is not initialized.")
            return emptyList()
        }

        return cachedMessages.copyToList()
    }

    private fun isCurrentChannel(channelUrl: String?): Boolean {
        return channelUrl == channel.url
    }

    /**
     * A reconnect may leave a gap at the newest end, so event messages stop extending
     * latestSyncedTs until a fill or the synced check turns this back on.
     */
    override fun onReconnectStarted() {
        concatEventMessageTs.set(false)
    }

    override fun onReconnected() {
        checkChanges()
    }

    private fun getMessagesWithPoll(pollId: Long): List<UserMessage> {
        return cachedMessages.filter { it is UserMessage && it.poll?.id == pollId }
            .filterIsInstance<UserMessage>()
    }

    /**
     * Runs after a reconnect. If the user is still joined, it queues a channel refresh on worker,
     * restarts sync, requests changelogs and checks the synced span for gaps, in that order. If
     * the user is no longer joined, the handler is told the channel is deleted.
     */
    private fun checkChanges() {
        Logger.dev(">> MessageCollection::checkChanges(), memberState: ${channel.myMemberState}")
        if (channel.myMemberState == MemberState.JOINED) {
            // Refreshes the channel from the server on the worker; CheckChangesChannelFetch reports
            // it as updated, or as deleted when the user left or on error codes 400108 / 400201.
            worker.submit(CheckChangesChannelFetch(channelManager, ChannelType.GROUP, true, channel.url, false, this))
            channelManager.channelCacheManager.runMessageSync(channel, true)
            requestChangeLogs()
            checkHugeGapAndFillGap()
        } else {
            runOnThreadOption(this) {
                notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.url)
            }
        }
    }

    /**
     * Ignored while _hasNext is true: the window does not reach the newest messages yet, so a new
     * message is left for loadNext to fetch in order. Otherwise the message is classified by
     * upsertMessagesToCache, which can still drop it.
     */
    override fun onMessageAdded(
        collectionEventSource: CollectionEventSource,
        channel: GroupChannel,
        message: BaseMessage,
    ) {
        Logger.i(">> MessageCollection::onMessageAdded() source=$collectionEventSource")

        if (!isCurrentChannel(channel.url)) return
        if (_hasNext) return

        val results = upsertMessagesToCache(collectionEventSource, listOf(message))
        // With a single input message, addedMessages[0] is that message whenever it was added.
        if (results.addedMessages.isNotEmpty() && concatEventMessageTs.get()) {
            latestSyncedTs.setIfBigger(results.addedMessages[0].createdAt)
        }

        notifyCacheUpsertResults(results)
    }

    override fun onMessagesUpdated(
        collectionEventSource: CollectionEventSource,
        channel: GroupChannel,
        messages: List<BaseMessage>,
    ) {
        Logger.i(">> MessageCollection::onMessageUpdated() source=$collectionEventSource")

        if (!isCurrentChannel(channel.url)) return

        val results = upsertMessagesToCache(collectionEventSource, messages)
        notifyCacheUpsertResults(results)
    }

    /**
     * Deletion events are reported only for ids present in the window.
     */
    override fun onMessageDeleted(collectionEventSource: CollectionEventSource, channel: GroupChannel, msgId: Long) {
        Logger.i(">> MessageCollection::onMessageDeleted() source=$collectionEventSource, msgId=$msgId")

        if (!isCurrentChannel(channel.url)) return

        val removed = cachedMessages.removeByMessageId(msgId)
        if (removed != null) {
            notifyMessagesDeleted(collectionEventSource, listOf(removed))
        }
    }

    override fun onChannelUpdated(collectionEventSource: CollectionEventSource, channel: GroupChannel) {
        Logger.i(">> MessageCollection::onChannelUpdated() source=$collectionEventSource")

        if (!isCurrentChannel(channel.url)) return

        notifyChannelUpdated(collectionEventSource, channel)
    }

    /**
     * Only the first channel whose url matches this collection is used.
     */
    override fun onChannelsUpdated(
        collectionEventSource: CollectionEventSource,
        channels: List<GroupChannel>,
    ) {
        Logger.i(">> MessageCollection::onChannelsUpdated() source=$collectionEventSource")

        val updatedChannel = channels.find {
            isCurrentChannel(it.url)
        } ?: return

        notifyChannelUpdated(collectionEventSource, updatedChannel)
    }

    override fun onChannelDeleted(collectionEventSource: CollectionEventSource, channel: GroupChannel) {
        onChannelDeleted(collectionEventSource, channel.url)
    }

    override fun onChannelDeleted(collectionEventSource: CollectionEventSource, channelUrl: String) {
        Logger.i(">> MessageCollection::onChannelDeleted() source=$collectionEventSource")

        if (!isCurrentChannel(channelUrl)) return

        notifyChannelDeleted(collectionEventSource, channelUrl)
    }

    internal fun notifyDataSetChanged() = notifyDataSetChanged(false)

    /**
     * Local sources (pending, failed, canceled and resend) never trigger the data-set refresh;
     * only the other sources do.
     */
    private fun notifyDataSetChangedExceptLocalSource(collectionEventSource: CollectionEventSource) {
        if (isLocalSource(collectionEventSource)) return
        notifyDataSetChanged()
    }

    private fun isLocalSource(source: CollectionEventSource): Boolean {
        return setOf(
            CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED,
            CollectionEventSource.LOCAL_MESSAGE_FAILED,
            CollectionEventSource.LOCAL_MESSAGE_CANCELED,
            CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED,
        ).contains(source)
    }

    /**
     * Delivery rule shared by the notify methods. When isLive() is true, everything passes. While
     * initialization is underway, only local sources pass, so a message sent during loading still
     * appears. Before initialize or after dispose, nothing is delivered. initialize calls
     * requestChangeLogs once it reaches INITIALIZED.
     */
    internal fun notifyMessagesUpdated(
        collectionEventSource: CollectionEventSource,
        messages: List<BaseMessage>,
    ) {
        Logger.dev("source: $collectionEventSource, messages: ${messages.size}")
        if (messages.isEmpty()) return

        if (!isLive()) {
            if (!collectionLifecycle.initializeStarted()) {
                return
            } else {
                if (isLocalSource(collectionEventSource)) {
                    Logger.dev("init started. local source: $collectionEventSource")
                } else {
                    return
                }
            }
        }

        filterMessagePayload(messages)
        notifyDataSetChangedExceptLocalSource(collectionEventSource)
        messageCollectionHandler?.apply {
            // The context carries the first message's sending status for the whole batch.
            runOnThreadOption(this) {
                it.onMessagesUpdated(
                    MessageContext(collectionEventSource, messages[0].sendingStatus),
                    channel,
                    messages,
                )
            }
        }
    }

    /**
     * Same gate as notifyMessagesUpdated; deleted messages skip payload filtering.
     */
    private fun notifyMessagesDeleted(
        collectionEventSource: CollectionEventSource,
        messages: List<BaseMessage>,
    ) {
        Logger.dev("source: $collectionEventSource, messages: ${messages.size}")
        if (messages.isEmpty()) return

        if (!isLive()) {
            if (!collectionLifecycle.initializeStarted()) {
                return
            } else {
                if (isLocalSource(collectionEventSource)) {
                    Logger.dev("init started. local source: $collectionEventSource")
                } else {
                    return
                }
            }
        }

        notifyDataSetChangedExceptLocalSource(collectionEventSource)
        messageCollectionHandler?.apply {
            runOnThreadOption(this) {
                it.onMessagesDeleted(
                    MessageContext(collectionEventSource, messages[0].sendingStatus),
                    channel,
                    messages,
                )
            }
        }
    }

    /**
     * Same gate; added messages are trimmed in place by the payload filter before the handler sees
     * them.
     */
    private fun notifyMessagesAdded(
        collectionEventSource: CollectionEventSource,
        messages: List<BaseMessage>,
    ) {
        Logger.dev("source: $collectionEventSource, messages: ${messages.size}")
        if (messages.isEmpty()) return

        if (!isLive()) {
            if (!collectionLifecycle.initializeStarted()) {
                return
            } else {
                if (isLocalSource(collectionEventSource)) {
                    Logger.dev("init started. local source: $collectionEventSource")
                } else {
                    return
                }
            }
        }

        filterMessagePayload(messages)
        notifyDataSetChangedExceptLocalSource(collectionEventSource)
        messageCollectionHandler?.apply {
            runOnThreadOption(this) {
                it.onMessagesAdded(
                    MessageContext(collectionEventSource, messages[0].sendingStatus),
                    channel,
                    messages,
                )
            }
        }
    }

    /**
     * Channel updates need isLive() and have no exception for local sources.
     */
    internal fun notifyChannelUpdated(
        collectionEventSource: CollectionEventSource,
        channel: GroupChannel,
    ) {
        Logger.dev("source: $collectionEventSource")

        if (!isLive()) return

        messageCollectionHandler?.run {
            runOnThreadOption(this) {
                it.onChannelUpdated(MessageContext(source = collectionEventSource), channel)
            }
        }
    }

    /**
     * Message sync is stopped before the live check, so a deleted channel stops syncing even when
     * no handler is notified.
     */
    internal fun notifyChannelDeleted(collectionEventSource: CollectionEventSource, channelUrl: String) {
        Logger.dev("source: $collectionEventSource")
        channelManager.channelCacheManager.stopMessageSync(channel)

        if (!isLive()) return

        messageCollectionHandler?.run {
            runOnThreadOption(this) {
                it.onChannelDeleted(MessageContext(source = collectionEventSource), channelUrl)
            }
        }
    }

    /**
     * Raised from checkHugeGapAndFillGap when the gap check reports a huge gap; in that case no
     * filling is attempted.
     */
    private fun notifyHugeGapDetected() {
        if (!isLive()) return

        messageCollectionHandler?.apply {
            runOnThreadOption(this) {
                it.onHugeGapDetected()
            }
        }
    }

    /**
     * Read from the cache manager on each call and sorted with comparator. Unlike
     * getSucceededMessages, it only needs initialization to have started.
     */
    @Suppress("unused")
    fun getPendingMessages(): List<BaseMessage> {
        if (!collectionLifecycle.initializeStarted()) {
            Logger.w("Collection is not initialized.")
            return emptyList()
        }

        return channelManager.channelCacheManager.loadPendingMessages(channel)
            .sortedWith(comparator)
    }

    /**
     * Same source, gate and ordering as getPendingMessages, for failed messages.
     */
    val failedMessages: List<BaseMessage>
        get() {
            if (!collectionLifecycle.initializeStarted()) {
                Logger.w("Collection is not initialized.")
                return emptyList()
            }

            return channelManager.channelCacheManager.loadFailedMessages(channel)
                .sortedWith(comparator)
        }

    /**
     * Orders by createdAt and negates the result when params.reverse is set. For createdAt 100 and
     * 200 it yields -1, or 1 when reversed. Equal timestamps give 0, and sortedWith is stable, so
     * ties keep their loaded order.
     */
    val comparator = Comparator<BaseMessage> { m1, m2 ->
        val greater = if (m1.createdAt < m2.createdAt) {
            -1
        } else if (m1.createdAt == m2.createdAt) {
            0
        } else {
            1
        }

        if (params.reverse) -greater else greater
    }

    /**
     * Synchronized, and it sets INITIALIZE_STARTED before returning, so a second call fails with
     * ERROR_COLLECTION_ALREADY_INITIALIZED instead of starting another load. A call after dispose
     * reports an error through onApiResult.
     */
    @Synchronized
    fun initialize(initPolicy: MessageCollectionInitPolicy, handler: MessageCollectionInitHandler?) {
        Logger.dev(">> MessageCollection::init(), startingPoint=$startingPoint")

        if (isDisposed()) {
            runOnThreadOption(handler) {
                it.onApiResult(
                    emptyList(),
                    SendbirdException("Failed. This collection has been disposed.", 800600)
                )
            }
            return
        }

        if (collectionLifecycle.initializeStarted()) {
            runOnThreadOption(handler) {
                it.onApiResult(
                    emptyList(),
                    SendbirdException("Cannot initialize. The collection is either in the process of initialization or has already finished.", ERROR_COLLECTION_ALREADY_INITIALIZED),
                )
            }
            return
        }

        collectionLifecycle = CollectionLifecycle.INITIALIZE_STARTED
        // Rechecked on the worker in case the queued task runs after the collection has already
        // passed its cache phase.
        worker.submit {
            if (collectionLifecycle.initializeCache()) {
                runOnThreadOption(handler) {
                    it.onApiResult(
                        emptyList(),
                        SendbirdException("Cannot initialize. The collection is either in the process of initialization or has already finished.", ERROR_COLLECTION_ALREADY_INITIALIZED),
                    )
                }
                return@submit
            }

            // Each run starts from an empty window and the constructor's paging flags, whatever
            // was loaded before.
            _hasPrevious = true
            _hasNext = startingPoint != Long.MAX_VALUE
            cachedMessages.clear()

            // cache
            val cacheException = AtomicReference<Exception>()
            try {
                if (isDisposed()) throw SendbirdException("Collection has been disposed.", 800600)
                // Loads around startingPoint from the local cache only; a failure is recorded but
                // does not stop the API phase.
                val cacheResult = repository.loadPreviousAndNextFromCache(startingPoint)
                Logger.dev("initialize::cachedList size: ${cacheResult.size}")
                cachedMessages.addAll(cacheResult)
            } catch (e: Exception) {
                Logger.w(e)
                cacheException.set(e)
            } finally {
                // Set in finally, so the hasNext and hasPrevious gates open even when the cache
                // read failed. The handler then receives the cached snapshot and any cache error.
                collectionLifecycle = CollectionLifecycle.INITIALIZED_CACHE
                runOnThreadOption(this) {
                    handler?.onCacheResult(
                        cachedMessages.copyToList(),
                        cacheException.get()?.let { e -> SendbirdException(e) },
                    )
                }
            }

            // api
            val apiResult = AtomicReference<LoadResult>()
            val apiException = AtomicReference<SendbirdException?>()
            try {
                if (isDisposed()) throw SendbirdException("Collection has been disposed.", 800600)
                val result = repository.loadPreviousAndNextWithoutCache(startingPoint)
                Logger.dev("initialize::apiList size: ${result.messages.size}, policy: $initPolicy")
                when (initPolicy) {
                    // CACHE_AND_REPLACE_BY_API discards the cache phase's messages so the window
                    // holds only server results; any other policy merges the two.
                    MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API -> {
                        // clear before inserting
                        cachedMessages.clear()
                    } else -> {
                        // nothing to do
                    }
                }

                // Messages that just turned from pending or failed to succeeded are removed from
                // the returned list. They are sent instead as EVENT_MESSAGE_SENT updates after
                // onApiResult.
                val messages = excludeLocalUpdatedMessages(
                    cachedMessages.insertAllIfNotExist(result.messages),
                    result.upsertResults,
                )
                apiResult.set(
                    LoadResult(
                        _messages = messages,
                        upsertToSentMessages = result.upsertResults.filterMapToSentMessages(),
                    ),
                )
                var size = cachedMessages.size
                Logger.dev("params size: [${params.previousResultSize},${params.nextResultSize}]")
                Logger.dev("count before/after: [${cachedMessages.getCountBefore(startingPoint, true)} / ${cachedMessages.getCountAfter(startingPoint, true)}]")
                // A direction counts as having more when the window holds at least a full page on
                // that side of startingPoint. With previousResultSize 20, twenty messages before
                // startingPoint give hasPrevious true; nineteen mean the oldest end is reached.
                _hasPrevious = size > 0 && cachedMessages.getCountBefore(
                    startingPoint,
                    true,
                ) >= params.previousResultSize
                _hasNext = size > 0 && cachedMessages.getCountAfter(
                    startingPoint,
                    true,
                ) >= params.nextResultSize

                Logger.dev("++ hasPrevious=$_hasPrevious, hasNext=$_hasNext")
                // Once the newest end is reached, messages the local cache holds beyond the latest
                // message are merged into the window and appended to the API result. size is then
                // recomputed from the whole window.
                if (!_hasNext) {
                    val latestMessage = cachedMessages.latestMessage
                    size = repository.loadNextFromCacheUntilEnd(
                        latestMessage?.createdAt ?: 0L,
                    ).run {
                        cachedMessages.insertAllIfNotExist(this)
                    }.let {
                        if (it.isNotEmpty()) {
                            apiResult.get().messages.addAll(it)
                        }
                        it
                    }.size
                    Logger.dev("-- list size = $size")
                    size = cachedMessages.size
                }

                // After a successful API load, the synced span becomes the exact span of the
                // window; an empty window keeps the constructor bounds.
                if (size != 0) {
                    cachedMessages.oldestMessage?.let {
                        oldestSyncedTs.set(it.createdAt)
                    }
                    cachedMessages.latestMessage?.let {
                        latestSyncedTs.set(it.createdAt)
                    }
                }
            } catch (e: Exception) {
                // On API failure, the cached messages count as synced only when the channel's
                // message chunk contains them all. Otherwise, for the two special starting points,
                // the span collapses onto the end being shown: the latest message for
                // Long.MAX_VALUE and the oldest for 0. Any other starting point keeps the
                // constructor bounds.
                Logger.dev("Failed from api: ${e.message}")
                if (cachedMessages.size > 0) {
                    val cachedList = cachedMessages.copyToList()
                    val chunks = channel.messageChunk
                    if (chunks != null && chunks.contains(cachedList)) {
                        Logger.dev("expanding syncedTs")
                        cachedMessages.oldestMessage?.let {
                            oldestSyncedTs.set(it.createdAt)
                        }
                        cachedMessages.latestMessage?.let {
                            latestSyncedTs.set(it.createdAt)
                        }
                    } else {
                        when (this.startingPoint) {
                            Long.MAX_VALUE -> {
                                Logger.dev("setting syncedTs to latest message[${cachedMessages.latestMessage?.createdAt}]. (sp=Long.MAX_VALUE)")
                                cachedMessages.latestMessage?.let {
                                    latestSyncedTs.set(it.createdAt)
                                    oldestSyncedTs.set(it.createdAt)
                                }
                            }

                            0L -> {
                                Logger.dev("setting syncedTs to oldest message[${cachedMessages.oldestMessage?.createdAt}]. (sp=0)")
                                cachedMessages.oldestMessage?.let {
                                    latestSyncedTs.set(it.createdAt)
                                    oldestSyncedTs.set(it.createdAt)
                                }
                            }
                        }
                    }
                }

                apiException.set(SendbirdException(e))
            } finally {
                // Runs in finally, so it happens on success and failure alike. The lifecycle
                // reaches INITIALIZED and changelogs are requested; then the handler gets the API
                // result, followed by the sent-message update, in that order.
                collectionLifecycle = CollectionLifecycle.INITIALIZED
                requestChangeLogs()
                runOnThreadOption(this) {
                    handler?.onApiResult(
                        apiResult.get()?.messages ?: listOf(),
                        apiException.get(),
                    )
                    notifyMessagesUpdated(
                        CollectionEventSource.EVENT_MESSAGE_SENT,
                        apiResult.get()?.upsertToSentMessages ?: emptyList(),
                    )
                }
            }
        }
    }

    /**
     * Rejected synchronously unless hasNext and isLive() both hold. Before the cache phase
     * completes, the handler gets the not-initialized error; after dispose it gets the disposed
     * error. Any other state, including a collection with no newer page, gets an empty list and no
     * error.
     */
    fun loadNext(handler: BaseMessagesHandler?) {
        Logger.dev(">> MessageCollection::loadNext(). hasNext: $_hasNext, isLive: ${isLive()}")
        if (!hasNext || !isLive()) {
            runOnThreadOption(handler) {
                when (collectionLifecycle) {
                    CollectionLifecycle.CREATED,
                    CollectionLifecycle.INITIALIZE_STARTED,
                    CollectionLifecycle.INITIALIZED_CACHE,
                    -> it.onResult(
                        null,
                        SendbirdException("Collection has not been initialized.", 800100),
                    )

                    CollectionLifecycle.DISPOSED -> it.onResult(
                        null,
                        SendbirdException("Collection has been disposed.", 800600),
                    )

                    else -> it.onResult(listOf(), null)
                }
            }
            return
        }

        worker.submit {
            val exception = AtomicReference<SendbirdException?>()
            val result = AtomicReference<LoadResult>()
            try {
                // Rechecked on the worker because dispose, or an earlier queued load, may have
                // changed state since the synchronous check.
                throwIfNotLive()

                if (!hasNext) {
                    result.set(LoadResult())
                    return@submit
                }

                val latestMessage = cachedMessages.latestMessage
                // The synced span can be extended only if the window's newest message is already
                // inside it. If the newest cached message is at 500 and latestSyncedTs is 500, an
                // API page up to 800 raises latestSyncedTs to 800. With latestSyncedTs at 300, the
                // span 300 to 500 stays unconfirmed. An empty window compares Long.MIN_VALUE and
                // counts as having no gap.
                val hasNoGap = (latestMessage?.createdAt ?: Long.MIN_VALUE) <= latestSyncedTs.get()
                // The page is anchored at the newest cached message, or at startingPoint when the
                // window is empty.
                val startingPoint = latestMessage?.createdAt ?: this.startingPoint
                Logger.dev(">> MessageCollection::loadNext(). latestMessage: ${latestMessage?.messageId}, hasNoGap: $hasNoGap, ts: $startingPoint")
                val repoResult = repository.loadNext(startingPoint)
                val fromCache = repoResult.fromCache

                // A full page means more may follow. With nextResultSize 20, a count of 20 keeps
                // hasNext true and a count of 7 ends it. The count comes from
                // params.countExceptSameTsMessages relative to the anchor.
                val messageCount = params.countExceptSameTsMessages(repoResult.messages, startingPoint)
                Logger.dev(">> MessageCollection::loadNext(). params size: ${params.nextResultSize}, count : $messageCount")
                _hasNext = messageCount >= params.nextResultSize
                Logger.dev(">> MessageCollection::loadNext(). fromCache: $fromCache, messages: ${repoResult.messages.size}, messageCount: $messageCount, hasNext: $_hasNext")

                val messages = excludeLocalUpdatedMessages(
                    cachedMessages.insertAllIfNotExist(repoResult.messages),
                    repoResult.upsertResults,
                )
                result.set(LoadResult(messages, repoResult.upsertResults.filterMapToSentMessages()))
                var size = cachedMessages.size
                // Returning inside try still runs finally, so the handler is called with the
                // result gathered so far.
                if (size == 0) return@submit

                // At the newest end, the rest of the local cache beyond the latest message is
                // merged and appended to the result, as in initialize.
                if (!_hasNext) {
                    size = repository.loadNextFromCacheUntilEnd(
                        cachedMessages.latestMessage!!.createdAt,
                    ).run {
                        cachedMessages.insertAllIfNotExist(this)
                    }.let {
                        if (it.isNotEmpty()) {
                            result.get().messages.addAll(it)
                        }
                        it
                    }.size
                    Logger.dev("-- list size = $size")
                }

                Logger.dev("fromCache=$fromCache, hasNoGap=$hasNoGap")
                // Only server pages confirm sync; a page served from the cache leaves
                // latestSyncedTs where it was.
                if (!fromCache) { // from api
                    if (hasNoGap) {
                        latestSyncedTs.setIfBigger(cachedMessages.latestMessage!!.createdAt)
                    }
                }
            } catch (e: Exception) {
                exception.set(SendbirdException(e))
            } finally {
                runOnThreadOption(this) {
                    handler?.onResult(
                        result.get()?.messages ?: emptyList(),
                        exception.get(),
                    )
                    notifyMessagesUpdated(
                        CollectionEventSource.EVENT_MESSAGE_SENT,
                        result.get()?.upsertToSentMessages ?: emptyList(),
                    )
                }
            }
        }
    }

    /**
     * Mirrors loadNext toward older messages, with the same synchronous rejection rules. It has no
     * step that drains the local cache.
     */
    fun loadPrevious(handler: BaseMessagesHandler?) {
        Logger.dev(">> MessageCollection::loadPrevious(). hasPrevious: $_hasPrevious, isLive: ${isLive()}")
        if (!hasPrevious || !isLive()) {
            runOnThreadOption(handler) {
                when (collectionLifecycle) {
                    CollectionLifecycle.CREATED,
                    CollectionLifecycle.INITIALIZE_STARTED,
                    CollectionLifecycle.INITIALIZED_CACHE,
                    -> it.onResult(
                        null,
                        SendbirdException("Collection has not been initialized.", 800100),
                    )

                    CollectionLifecycle.DISPOSED -> it.onResult(
                        null,
                        SendbirdException("Collection has been disposed.", 800600),
                    )

                    else -> it.onResult(listOf(), null)
                }
            }
            return
        }

        worker.submit {
            val exception = AtomicReference<SendbirdException?>()
            val result = AtomicReference<LoadResult>()
            try {
                throwIfNotLive()

                if (!hasPrevious) {
                    result.set(LoadResult())
                    return@submit
                }

                val oldestMessage = cachedMessages.oldestMessage
                // Mirrors loadNext's check: the oldest cached message must be at or after
                // oldestSyncedTs. If the oldest cached message is at 500 and oldestSyncedTs is
                // 500, an API page down to 200 lowers the bound to 200. An empty window compares
                // Long.MAX_VALUE and counts as having no gap.
                val hasNoGap = (oldestMessage?.createdAt ?: Long.MAX_VALUE) >= oldestSyncedTs.get()
                val startingPoint = oldestMessage?.createdAt ?: this.startingPoint
                Logger.dev(">> MessageCollection::loadPrevious(). oldestMessage: ${oldestMessage?.messageId}, hasNoGap: $hasNoGap, ts: $startingPoint")
                val repoResult = repository.loadPrevious(startingPoint)
                val fromCache = repoResult.fromCache

                val messageCount = params.countExceptSameTsMessages(repoResult.messages, startingPoint)
                Logger.dev(">> MessageCollection::loadPrevious(). params size: ${params.previousResultSize}, count : $messageCount")
                // With previousResultSize 20, a count of 20 keeps hasPrevious true and any smaller
                // count ends backward paging.
                _hasPrevious = messageCount >= params.previousResultSize
                Logger.dev(">> MessageCollection::loadPrevious(). fromCache: $fromCache, messages: ${repoResult.messages.size}, messageCount: $messageCount, hasPrevious: $_hasPrevious")

                val messages = excludeLocalUpdatedMessages(
                    cachedMessages.insertAllIfNotExist(repoResult.messages),
                    repoResult.upsertResults,
                )
                result.set(LoadResult(messages, repoResult.upsertResults.filterMapToSentMessages()))
                if (cachedMessages.size == 0) return@submit

                Logger.dev("fromCache=$fromCache, hasNoGap=$hasNoGap")
                if (!fromCache) { // from api
                    if (hasNoGap) {
                        oldestSyncedTs.setIfSmaller(cachedMessages.oldestMessage!!.createdAt)
                    }
                }
            } catch (e: Exception) {
                exception.set(SendbirdException(e))
            } finally {
                runOnThreadOption(this) {
                    handler?.onResult(
                        result.get()?.messages
                            ?: emptyList(),
                        exception.get(),
                    )
                    notifyMessagesUpdated(
                        CollectionEventSource.EVENT_MESSAGE_SENT,
                        result.get()?.upsertToSentMessages ?: emptyList(),
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless isLive(). Supplies the repository with a TokenDataSource for the token
     * and a fallback timestamp, plus a MessageChangeLogsHandler. Its results go through the same
     * cache upsert and notification path as events.
     */
    fun requestChangeLogs() {
        Logger.dev(">> MessageCollection::requestChangeLogs()")
        if (!isLive()) return

        repository.requestChangeLogs(object : TokenDataSource {
            override val token: String?
                get() = lastSyncedToken

            // Fallback order: the channel's last synced changelog time when it is positive, else
            // the oldest message in the window, else the context's changelogBaseTs.
            override val defaultTimestamp: Long
                get() {
                    val channelLastSyncedTs = channel.lastSyncedChangeLogTs.get()
                    Logger.dev("channelLastSyncedTs= $channelLastSyncedTs")
                    if (channelLastSyncedTs > 0L) {
                        return channelLastSyncedTs
                    }

                    cachedMessages.oldestMessage?.let {
                        Logger.dev("oldestMessage=${it.messageId}, ts=${it.createdAt}")
                        return it.createdAt
                    }

                    Logger.dev("changelogBaseTs=${context.changelogBaseTs}")
                    return context.changelogBaseTs
                }

            override fun invalidateToken() {
                lastSyncedToken = null
            }
        }, object : MessageChangeLogsHandler {
            // The token is stored before the changes are applied. Updated messages are classified
            // like events, and deleted ids are removed from the window. Both are reported together
            // with MESSAGE_CHANGELOG as the source.
            override fun onResult(updated: List<BaseMessage>, deleted: List<Long>, token: String?) {
                lastSyncedToken = token
                upsertMessagesToCache(CollectionEventSource.MESSAGE_CHANGELOG, updated)
                    .apply {
                        addDeletedMessages(cachedMessages.removeAllByMessageId(deleted))
                    }.run {
                        notifyCacheUpsertResults(this)
                    }
            }
        })
    }

    /**
     * Fills the unconfirmed span from oldestTs, the synced upper bound, up to latestTs, the newest
     * cached message or Long.MAX_VALUE at the newest end. Each round fetches a gap batch from
     * beginTs while more is expected. Once a batch reaches latestTs or returns nothing, one
     * regular page is loaded past it and the loop ends. Every round raises latestSyncedTs, merges
     * into the window and notifies the handler.
     */
    private fun fillNextGap(fillHasMore: Boolean, oldestTs: Long, latestTs: Long) {
        Logger.dev(">> MessageCollection::fillNextGap(). hasMore: $fillHasMore, oldestTs=$oldestTs, latestTs=$latestTs")
        if (fillNextGapWorker.isEnabled()) {
            fillNextGapWorker.submit {
                var reqMore = fillHasMore
                var beginTs = oldestTs
                val endTs = latestTs
                var messages = ArrayList<BaseMessage>()
                var upsertResults = ArrayList<MessageUpsertResult>()
                try {
                    do {
                        messages = ArrayList()
                        upsertResults = ArrayList()
                        if (reqMore) {
                            val repoResult = repository.fillNextGap(beginTs)
                            Logger.dev(">> MessageCollection::fillNextGap(). fillNextGap fromCache: ${repoResult.fromCache}, size: ${repoResult.messages.size}")
                            messages.addAll(repoResult.messages)
                            upsertResults.addAll(repoResult.upsertResults)
                        }
                        // With beginTs 1000 and endTs 5000, a batch spanning 1000 to 3000 does not
                        // reach 5000, so another round starts from 3000. A batch spanning 3000 to
                        // 6000 covers 5000 and ends the loop.
                        reqMore = shouldLoadMore(messages, endTs)
                        if (!reqMore) {
                            // The regular page starts after the last gap message, or at endTs when
                            // the gap was empty. Sorting the merged list with the window's
                            // comparator keeps it ordered for the timestamp helpers.
                            val loadBeginTs = if (messages.isEmpty()) endTs else messages.getLatestTsIfSorted()
                            val repoResult = repository.loadNextWithoutCache(loadBeginTs, params.nextResultSize)
                            Logger.dev(">> MessageCollection::fillNextGap(). loadNextWithoutCache fromCache: ${repoResult.fromCache}, size: ${repoResult.messages.size}")
                            val loadedMessages = repoResult.messages
                            upsertResults.addAll(repoResult.upsertResults)
                            if (loadedMessages.isNotEmpty()) {
                                messages.addAll(loadedMessages)
                                messages.sortWith(cachedMessages.comparator)
                            }
                            val messageCount = params.countExceptSameTsMessages(loadedMessages, loadBeginTs)
                            // Can only switch hasNext off: a window already at the newest end is
                            // not reopened by this page.
                            if (_hasNext) {
                                _hasNext = messageCount >= params.nextResultSize
                            }
                        }
                        beginTs = messages.getLatestTsIfSorted()
                        latestSyncedTs.setIfBigger(beginTs)
                        val added = cachedMessages.insertAllIfNotExist(messages)
                        val toSend = excludeLocalUpdatedMessages(added, upsertResults)
                        if (toSend.isNotEmpty()) {
                            runOnThreadOption(this) {
                                notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, toSend)
                            }
                        }
                        val sentMessages = upsertResults.filterMapToSentMessages()
                        if (sentMessages.isNotEmpty()) {
                            runOnThreadOption(this) {
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, sentMessages)
                            }
                        }
                    } while (reqMore)
                    // Event concatenation is enabled only after a fill completes without an
                    // exception; an exception is logged and leaves it off.
                    concatEventMessageTs.set(true)
                } catch (e: Exception) {
                    Logger.dev(e)
                }
            }
        }
    }

    /**
     * Mirrors fillNextGap going backward: it starts at latestTs, the synced lower bound, and runs
     * down to oldestTs, the oldest cached message. Here hasPrevious is set from the final page's
     * count in either direction, the synced bound moves only when a round returned messages, and
     * event concatenation is not touched.
     */
    private fun fillPreviousGap(fillHasMore: Boolean, oldestTs: Long, latestTs: Long) {
        Logger.dev(">> MessageCollection::fillPreviousGap(). hasMore: $fillHasMore, oldestTs=$oldestTs, latestTs=$latestTs")
        if (fillPreviousGapWorker.isEnabled()) {
            fillPreviousGapWorker.submit {
                var reqMore = fillHasMore
                var beginTs = latestTs
                val endTs = oldestTs
                var messages = ArrayList<BaseMessage>()
                var upsertResults = ArrayList<MessageUpsertResult>()
                try {
                    do {
                        messages = ArrayList()
                        upsertResults = ArrayList()
                        if (reqMore) {
                            val repoResult = repository.fillPreviousGap(beginTs)
                            Logger.dev(">> MessageCollection::fillPreviousGap(). fillPreviousGap fromCache: ${repoResult.fromCache}, size: ${repoResult.messages.size}")
                            messages.addAll(repoResult.messages)
                            upsertResults.addAll(repoResult.upsertResults)
                        }
                        reqMore = shouldLoadMore(messages, endTs)
                        if (!reqMore) {
                            val loadBeginTs = if (messages.isEmpty()) endTs else messages.getOldestTsIfSorted()
                            val repoResult = repository.loadPreviousWithoutCache(loadBeginTs, params.previousResultSize)
                            Logger.dev(">> MessageCollection::fillPreviousGap(). loadPreviousWithoutCache fromCache: ${repoResult.fromCache}, size: ${repoResult.messages.size}")
                            val loadedMessages = repoResult.messages
                            upsertResults.addAll(repoResult.upsertResults)
                            if (loadedMessages.isNotEmpty()) {
                                messages.addAll(loadedMessages)
                                messages.sortWith(cachedMessages.comparator)
                            }
                            val messageCount = params.countExceptSameTsMessages(loadedMessages, loadBeginTs)
                            _hasPrevious = messageCount >= params.previousResultSize
                            Logger.dev("hasPrevious: $_hasPrevious, prevSize: $messageCount, param size: ${params.previousResultSize}")
                        }
                        if (messages.isNotEmpty()) {
                            beginTs = messages.getOldestTsIfSorted()
                            oldestSyncedTs.setIfSmaller(beginTs)
                        }
                        val added = cachedMessages.insertAllIfNotExist(messages)
                        val toSend = excludeLocalUpdatedMessages(added, upsertResults)
                        if (toSend.isNotEmpty()) {
                            runOnThreadOption(this) {
                                notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, toSend)
                            }
                        }
                        val sentMessages = upsertResults.filterMapToSentMessages()
                        if (sentMessages.isNotEmpty()) {
                            runOnThreadOption(this) {
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, sentMessages)
                            }
                        }
                    } while (reqMore)
                } catch (e: Exception) {
                    Logger.dev(e)
                }
            }
        }
    }

    /**
     * Runs on the calling thread, which is the huge gap executor. It loads a page each way around
     * baseTs, widens the synced span to the result's ends and recomputes both flags as initialize
     * does. Only an exception causes a retry, up to three attempts. A successful but empty
     * response leaves result non-null and ends the loop without changes.
     */
    private fun fillPreviousAndNextBlocking(baseTs: Long) {
        Logger.dev("fillPreviousAndNextBlocking(). baseTs: $baseTs")
        var tryCount = 0
        var result: List<BaseMessage>? = null
        do {
            try {
                val repoResult = repository.loadPreviousAndNextWithoutCache(baseTs)
                Logger.dev("fillPreviousAndNextBlocking(). messagesSize: ${repoResult.messages.size}")
                result = repoResult.messages
                if (result.isNotEmpty()) {
                    val oldestTs = result.getOldestTsIfSorted()
                    val latestTs = result.getLatestTsIfSorted()
                    Logger.dev("fillPreviousAndNextBlocking(). oldestTs: $oldestTs, latestTs: $latestTs")
                    oldestSyncedTs.setIfSmaller(oldestTs)
                    latestSyncedTs.setIfBigger(latestTs)
                    val added = cachedMessages.insertAllIfNotExist(result)
                    val size = cachedMessages.size
                    _hasPrevious = size > 0 && cachedMessages.getCountBefore(
                        baseTs,
                        true,
                    ) >= params.previousResultSize
                    _hasNext = size > 0 && cachedMessages.getCountAfter(
                        baseTs,
                        true,
                    ) >= params.nextResultSize
                    Logger.dev("++ hasPrevious=$_hasPrevious, hasNext=$_hasNext")

                    val toSend = excludeLocalUpdatedMessages(added, repoResult.upsertResults)
                    if (toSend.isNotEmpty()) {
                        runOnThreadOption(this) {
                            notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, toSend)
                        }
                    }
                    val sentMessages = repoResult.upsertResults.filterMapToSentMessages()
                    if (sentMessages.isNotEmpty()) {
                        runOnThreadOption(this) {
                            notifyMessagesUpdated(
                                CollectionEventSource.EVENT_MESSAGE_SENT,
                                sentMessages,
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                tryCount++
            }
            Logger.dev("++ results size=${result?.size ?: -1}, retry count=$tryCount")
        } while (result == null && tryCount < 3)
    }

    /**
     * Submits nothing unless the executor is enabled and the collection is live, and rechecks
     * liveness on the executor. An empty window is filled around startingPoint directly. Otherwise
     * the repository checks the unconfirmed spans: below oldestSyncedTs down to the oldest
     * message, and above latestSyncedTs up to the newest. The result either raises a huge-gap
     * notice or fills both spans.
     */
    fun checkHugeGapAndFillGap() {
        Logger.dev("checkHugeGapAndFillGap()")
        if (hugeGapDetectWorker.isEnabled() && isLive()) {
            hugeGapDetectWorker.submit {
                try {
                    throwIfNotLive()
                } catch (e: SendbirdException) {
                    return@submit
                }

                if (cachedMessages.size <= 0) {
                    fillPreviousAndNextBlocking(startingPoint)
                    concatEventMessageTs.set(true)
                    return@submit
                }

                val currentOldestSynced = oldestSyncedTs.get()
                val currentLatestSynced = latestSyncedTs.get()
                val oldestMessageCreatedAt = cachedMessages.oldestMessage!!.createdAt
                // At the newest end the upper target is Long.MAX_VALUE, so checking and filling
                // run up to whatever the server has. The early exit below therefore applies only
                // while hasNext is true.
                val latestMessageCreatedAt = if (_hasNext) cachedMessages.latestMessage!!.createdAt else Long.MAX_VALUE
                // Nothing needs filling when the synced span already covers the window. For
                // example, with cached messages from 100 to 900 and a synced span of 50 to 950,
                // the method returns here after turning event concatenation on.
                if (_hasNext && currentOldestSynced <= oldestMessageCreatedAt && currentLatestSynced >= latestMessageCreatedAt) {
                    Logger.dev("checkHugeGapAndFillGap(). messages synced. concat event messages")
                    concatEventMessageTs.set(true)
                    return@submit
                }

                try {
                    // Inside this try block, params is this GapCheckParams and shadows the
                    // collection's MessageListParams field.
                    val params = GapCheckParams(
                        channel.url,
                        channel.channelType,
                        oldestMessageCreatedAt,
                        currentOldestSynced,
                        cachedMessages.getCountBefore(currentOldestSynced, true),
                        currentLatestSynced,
                        latestMessageCreatedAt,
                        cachedMessages.getCountAfter(currentLatestSynced, true),
                    )
                    val gapResult = repository.checkHugeGap(params)
                    Logger.dev("checkHugeGapAndFillGap(). hugeGap: ${gapResult.first}, hasMore: [${gapResult.second?.prevHasMore}, ${gapResult.second?.nextHasMore}]")
                    Logger.dev("size: [${gapResult.second?.prevMessages?.size}, ${gapResult.second?.nextMessages?.size}]")

                    // On a huge gap nothing is merged or filled; only the handler is told.
                    if (gapResult.first) {
                        runOnThreadOption(this) {
                            notifyHugeGapDetected()
                        }
                    } else {
                        gapResult.second?.let { checkResult ->
                            if (checkResult.prevMessages.isNotEmpty()) {
                                // Messages returned below the window lower oldestSyncedTs, and a
                                // batch at least as large as prevCount reopens hasPrevious.
                                val oldestTs: Long = checkResult.prevMessages.getOldestTsIfSorted()
                                oldestSyncedTs.setIfSmaller(oldestTs)
                                Logger.dev("requested: ${params.prevCount}, received: ${checkResult.prevMessages.size}")
                                if (checkResult.prevMessages.size >= params.prevCount) {
                                    Logger.dev("changing hasPrevious")
                                    _hasPrevious = true
                                }
                            }

                            if (checkResult.nextMessages.isNotEmpty()) {
                                val latestTs: Long = checkResult.nextMessages.getLatestTsIfSorted()
                                latestSyncedTs.setIfBigger(latestTs)
                            }

                            // Both batches are merged at once and reported as MESSAGE_FILL, while
                            // newly sent messages are routed as EVENT_MESSAGE_SENT updates, as
                            // elsewhere.
                            val syncedMessages = ArrayList<BaseMessage>()
                            syncedMessages.addAll(checkResult.nextMessages)
                            syncedMessages.addAll(checkResult.prevMessages)
                            val added = cachedMessages.insertAllIfNotExist(syncedMessages)
                            val toSend = excludeLocalUpdatedMessages(added, checkResult.upsertResults)
                            if (toSend.isNotEmpty()) {
                                runOnThreadOption(this) {
                                    notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, toSend)
                                }
                            }
                            val sentMessages = checkResult.upsertResults.filterMapToSentMessages()
                            if (sentMessages.isNotEmpty()) {
                                runOnThreadOption(this) {
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, sentMessages)
                                }
                            }

                            // Both fills start from the synced bounds as just updated. They run on
                            // their own executors, so this check finishes without waiting for
                            // them.
                            fillNextGap(checkResult.nextHasMore, latestSyncedTs.get(), latestMessageCreatedAt)
                            fillPreviousGap(checkResult.prevHasMore, oldestMessageCreatedAt, oldestSyncedTs.get())
                        }
                    }
                } catch (e: SendbirdException) {
                    // If the check itself throws, both directions are filled with hasMore set,
                    // fetching batch by batch up to the same targets.
                    Logger.dev("hugegap exception: " + Log.getStackTraceString(e))
                    Logger.dev("Manually filling gap.")
                    fillNextGap(true, latestSyncedTs.get(), latestMessageCreatedAt)
                    fillPreviousGap(true, oldestMessageCreatedAt, oldestSyncedTs.get())
                }
            }
        }
    }

    /**
     * Each message is classified by calculateUpdateAction, and NONE results are dropped. When
     * replies and parent info are requested, cached children of any incoming parent get refreshed
     * parent data and join the updates. The window is changed in the order add, update, remove.
     * The returned results list the classified inputs, not what the cache reports.
     */
    private fun upsertMessagesToCache(
        source: CollectionEventSource,
        messages: List<BaseMessage>,
    ): MessageCacheUpsertResults {
        Logger.dev("source: $source, messages: ${messages.size}")
        val actionByMessage = messages.groupBy {
            calculateUpdateAction(it)
        }
        val messagesToAdd = actionByMessage[UpdateAction.ADD] ?: listOf()
        val messagesToUpdate = actionByMessage[UpdateAction.UPDATE]?.toMutableList() ?: ArrayList()
        val messagesToDelete = actionByMessage[UpdateAction.DELETE] ?: listOf()

        if (params.replyType != ReplyType.NONE && params.messagePayloadFilter.includeParentMessageInfo) {
            val targets = messages
                .filter { it.hasChildMessages() }
                .flatMap { updateParentMessageInChildMessages(it) }
            messagesToUpdate += targets
        }

        cachedMessages.insertAllIfNotExist(messagesToAdd)
        cachedMessages.updateAllIfExist(messagesToUpdate)
        cachedMessages.removeAllIfExist(messagesToDelete)
        return MessageCacheUpsertResults(
            source,
            messagesToAdd,
            messagesToUpdate,
            messagesToDelete,
        )
    }

    /**
     * Keeps only children whose applyParentMessage reports a change, so unchanged children are not
     * reported again.
     */
    private fun updateParentMessageInChildMessages(parentMessage: BaseMessage): List<BaseMessage> {
        Logger.dev("MessageCollection::updateParentMessageInChildMessages(). parentMessage: ${parentMessage.messageId}")
        return cachedMessages.filter { it.parentMessageId == parentMessage.messageId }.filter {
            it.applyParentMessage(parentMessage)
        }
    }

    /**
     * Classifies each message against params and the window. With an empty window, any matching
     * message is added without a range check. Otherwise a matching message inside the viewable
     * range is UPDATE if present and ADD if not. A present message that no longer matches, or
     * falls outside the range, is DELETE; anything else is NONE.
     */
    private fun calculateUpdateAction(message: BaseMessage): UpdateAction {
        val belongToMessageParams = params.belongsTo(message)

        if (cachedMessages.isEmpty()) {
            return if (belongToMessageParams) {
                UpdateAction.ADD
            } else {
                UpdateAction.NONE
            }
        }

        val contains = cachedMessages.contains(message)
        Logger.dev("++ contains = $contains, belongsTo = $belongToMessageParams")
        return if (belongToMessageParams && shouldAddMessageToView(message)) {
            if (contains) {
                UpdateAction.UPDATE
            } else {
                UpdateAction.ADD
            }
        } else if (contains) {
            UpdateAction.DELETE
        } else {
            UpdateAction.NONE
        }
    }

    /**
     * The viewable range is the window's span, falling back to the synced bounds when the window
     * has no message, and it is open-ended on any side with no more pages. With a window from 100
     * to 500 and hasNext true, a message at 700 is rejected because newer pages are unloaded. With
     * hasNext false it is accepted.
     */
    private fun shouldAddMessageToView(message: BaseMessage): Boolean {
        val messageTs = message.createdAt
        val firstTs = cachedMessages.oldestMessage?.createdAt ?: oldestSyncedTs.get()
        val lastTs = cachedMessages.latestMessage?.createdAt ?: latestSyncedTs.get()
        val shouldAdd = messageTs in firstTs..lastTs ||
            (messageTs <= firstTs && !_hasPrevious) ||
            (messageTs >= lastTs && !_hasNext)
        Logger.dev("shouldAddMessageToView(). message: ${message.summarizedToString()}, oldestMessage: ${cachedMessages.oldestMessage?.summarizedToString()}, oldest/latestTs: [$firstTs/$lastTs], shouldAdd: $shouldAdd")
        return shouldAdd
    }

    /**
     * Trims each message in place according to params.messagePayloadFilter before it reaches the
     * handler.
     */
    private fun filterMessagePayload(messages: List<BaseMessage>) {
        messages.forEach {
            it.filterMessagePayload(params.messagePayloadFilter)
        }
    }

    /**
     * Applies the same delivery gate as the notify methods, plus an early exit when no handler is
     * set. Callbacks go out in the order added, updated, deleted, each with its batch's first
     * sending status. The data-set refresh follows only when something changed and the source is
     * not local.
     */
    private fun notifyCacheUpsertResults(cacheApplyResults: MessageCacheUpsertResults) {
        Logger.i(">> MessageCollection::notifyCacheUpsertResults(). live: ${isLive()}")
        if (messageCollectionHandler == null) return

        if (!isLive()) {
            if (!collectionLifecycle.initializeStarted()) {
                return
            } else {
                if (isLocalSource(cacheApplyResults.collectionEventSource)) {
                    Logger.dev("init started. local source: ${cacheApplyResults.collectionEventSource}")
                } else {
                    return
                }
            }
        }

        Logger.dev(">> MessageCollection::notifyCacheUpsertResults(). context: ${cacheApplyResults.collectionEventSource}, added: ${cacheApplyResults.addedMessages.size}, updated: ${cacheApplyResults.updatedMessages.size}, deleted: ${cacheApplyResults.deletedMessages.size}")

        if (cacheApplyResults.addedMessages.isNotEmpty()) {
            val addedMessages = cacheApplyResults.addedMessages
            filterMessagePayload(addedMessages)
            val context = MessageContext(cacheApplyResults.collectionEventSource, addedMessages[0].sendingStatus)
            runOnThreadOption(messageCollectionHandler) { it.onMessagesAdded(context, channel, addedMessages) }
        }

        if (cacheApplyResults.updatedMessages.isNotEmpty()) {
            val updatedMessages = cacheApplyResults.updatedMessages
            filterMessagePayload(updatedMessages)
            val context = MessageContext(cacheApplyResults.collectionEventSource, updatedMessages[0].sendingStatus)
            runOnThreadOption(messageCollectionHandler) { it.onMessagesUpdated(context, channel, updatedMessages) }
        }

        if (cacheApplyResults.deletedMessages.isNotEmpty()) {
            val deletedMessages = cacheApplyResults.deletedMessages
            val context = MessageContext(cacheApplyResults.collectionEventSource, deletedMessages[0].sendingStatus)
            runOnThreadOption(messageCollectionHandler) { it.onMessagesDeleted(context, channel, deletedMessages) }
        }

        if (cacheApplyResults.hasChanges()) {
            runOnThreadOption(this) {
                notifyDataSetChangedExceptLocalSource(cacheApplyResults.collectionEventSource)
            }
        }
    }

    /**
     * Removes messages whose upsert was PENDING_TO_SUCCEEDED or FAILED_TO_SUCCEEDED. Callers
     * report those separately, through filterMapToSentMessages, as EVENT_MESSAGE_SENT updates;
     * without this step the handler would receive them twice.
     */
    private fun excludeLocalUpdatedMessages(
        messages: List<BaseMessage>,
        upsertResults: List<MessageUpsertResult>,
    ): MutableList<BaseMessage> {
        val excluded = messages.toMutableList()
        upsertResults.forEach { (_, message, type) ->
            if (setOf(
                    MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED,
                    MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED,
                ).contains(type)
            ) {
                excluded.remove(message)
            }
        }

        return excluded
    }

    /**
     * Fails fast before initialization or after dispose. Otherwise it deletes the given failed
     * messages from the local cache on worker and passes the handler the list the cache manager
     * reports as deleted. cachedMessages is not touched here.
     */
    fun removeFailedMessages(
        failedMessages: List<BaseMessage>,
        handler: RemoveFailedMessagesHandler?,
    ) {
        Logger.dev(">> MessageCollection::removeFailedMessages(). size: ${failedMessages.size}. lifecycle: $collectionLifecycle")

        if (!collectionLifecycle.initializeStarted()) {
            runOnThreadOption(handler) {
                when (collectionLifecycle) {
                    CollectionLifecycle.CREATED -> it.onResult(
                        null,
                        SendbirdException("Collection has not been initialized.", 800100),
                    )

                    CollectionLifecycle.DISPOSED -> it.onResult(
                        null,
                        SendbirdException("Collection has been disposed.", 800600),
                    )

                    else -> {}
                }
            }
            return
        }

        worker.submit {
            try {
                throwIfNotInitializeStarted()
                val deleted = channelManager.channelCacheManager.deleteFailedMessages(channel, failedMessages)
                Logger.dev(">> MessageCollection::removeFailedMessages(). deleted: ${deleted.size}")
                runOnThreadOption(handler) {
                    it.onResult(deleted, null)
                }
            } catch (e: Exception) {
                runOnThreadOption(handler) {
                    it.onResult(null, SendbirdException(e))
                }
            }
        }
    }

    /**
     * Same checks and threading as removeFailedMessages, but it clears every failed message of
     * this channel; the handler gets null on success.
     */
    fun removeAllFailedMessages(handler: CompletionHandler?) {
        Logger.dev(">> MessageCollection::removeAllFailedMessages(). lifecycle: $collectionLifecycle")

        if (!collectionLifecycle.initializeStarted()) {
            runOnThreadOption(handler) {
                when (collectionLifecycle) {
                    CollectionLifecycle.CREATED -> it.onResult(
                        SendbirdException(
                            "Collection has not been initialized.",
                            800100,
                        ),
                    )

                    CollectionLifecycle.DISPOSED -> it.onResult(
                        SendbirdException("Collection has been disposed.", 800600),
                    )

                    else -> {}
                }
            }
            return
        }

        worker.submit {
            try {
                throwIfNotInitializeStarted()
                channelManager.channelCacheManager.deleteAllFailedMessages(channel)
                runOnThreadOption(handler) {
                    it.onResult(null)
                }
            } catch (e: Exception) {
                runOnThreadOption(handler) {
                    it.onResult(SendbirdException(e))
                }
            }
        }
    }

    private fun refreshFailedLiveData() {}

    private fun refreshPendingLiveData() {}
    internal fun notifyDataSetChanged(forced: Boolean) {}

    /**
     * messages is a mutable list so load paths can append messages drained from the local cache.
     * upsertToSentMessages carries the ones reported separately as sent.
     */
    internal class LoadResult(
        _messages: List<BaseMessage> = emptyList(),
        val upsertToSentMessages: List<BaseMessage> = emptyList(),
    ) {
        val messages = _messages.toMutableList()
    }

    companion object {
        /**
         * True while endTs lies outside the batch's timestamp range, meaning the gap is not yet
         * bridged; false for an empty batch. A batch spanning 1000 to 3000 gives true with endTs
         * 5000 and false with endTs 2500.
         */
        private fun shouldLoadMore(messages: List<BaseMessage>, endTs: Long): Boolean {
            Logger.dev("MessageCollection::shouldLoadMore(). list size=${messages.size}, endTs=$endTs")
            if (messages.isEmpty()) return false

            val range = messages.tsRangeIfSorted()
            return !(endTs in range.first..range.last)
        }
    }
}
