/*
 * Runs as a no-argument task that refreshes one channel for a message collection and reports the
 * outcome to that collection. It reads the channel from the manager's cache and asks the server
 * through the request queue unless caching is allowed and the cached entry is a group channel that
 * is not dirty. A successful response is built into a channel and upserted into the cache while
 * the manager's channel lock is held. The resulting group channel is reported as deleted when the
 * user's member state is NONE, and as updated otherwise. Caught SendbirdExceptions are logged, and
 * two specific codes report the collection's own channel as deleted.
 */
package com.sendbird.android.collection

import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.collection.CollectionEventSource.CHANNEL_CHANGELOG
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdInvalidArgumentsException
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.network.commands.api.channel.group.GetGroupChannelRequest
import com.sendbird.android.internal.network.commands.api.channel.open.GetOpenChannelRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.user.MemberState

internal class CheckChangesChannelFetch(
    private val manager: ChannelManager,
    private val channelType: ChannelType,
    private val isInternal: Boolean,
    private val channelUrl: String,
    private val allowCache: Boolean,
    private val collection: MessageCollection,
) : () -> Unit {
    override fun invoke() {
        try {
            // The fetch stops here, before any cache or network access.
            if (channelUrl.isEmpty()) {
                SendbirdInvalidArgumentsException("channelUrl shouldn't be empty.").also {
                    Logger.w(it.message)
                    throw it
                }
            }

            // This is a var because a successful fetch replaces it with the refreshed channel. On
            // failure it keeps the cached value as a fallback.
            var channel = manager.channelCacheManager.getChannelFromCache(channelUrl)
            // fetch from the server unless a clean cached group channel may be used
            if (!allowCache || channel !is GroupChannel || channel.isDirty) {
                // The request type follows channelType, not the type of the cached object. For
                // example, allowCache true with a cached GroupChannel whose isDirty is false skips
                // this block, while the same channel with isDirty true is fetched.
                val request = when (channelType) {
                    ChannelType.OPEN -> {
                        GetOpenChannelRequest(channelUrl, isInternal)
                    }

                    ChannelType.GROUP -> {
                        GetGroupChannelRequest(channelUrl, isInternal)
                    }
                }
                Logger.dev("fetching channel from api: $channelUrl")

                // Waits on get() for the response, so the calling thread is held until the request
                // completes.
                when (val response = manager.requestQueue.send(request).get()) {
                    is Response.Success -> {
                        Logger.dev("return from remote")
                        val jsonObject = response.value as JsonObject
                        // The lock covers both building the channel and upserting it. The finally
                        // block releases it on every path, including the rethrow.
                        manager.channelLock.lock()
                        try {
                            val refreshed = manager.createOrUpdateChannel(
                                channelType = channelType,
                                json = jsonObject,
                                saveToCache = false
                            )
                            // Fails with ClassCastException when channelType is OPEN; the catch
                            // below rewraps that as a SendbirdException.
                            channel = manager.channelCacheManager.upsertChannel(refreshed, true) as GroupChannel
                        } catch (e: Exception) {
                            // Non-Sendbird exceptions are wrapped so that the outer catch, which
                            // handles only SendbirdException, receives them.
                            throw if (e is SendbirdException) e else SendbirdException(e)
                        } finally {
                            manager.channelLock.unlock()
                        }
                    }

                    is Response.Failure -> {
                        // return dirty cache on failure if allowed
                        if (allowCache && channel is GroupChannel) {
                            // Execution falls through with the cached group channel, even a dirty
                            // one. Without allowCache or a cached group channel, the failure's
                            // exception is rethrown instead.
                            Logger.dev("remote failed. return dirty cache ${channel.url}")
                        } else {
                            throw response.e
                        }
                    }
                }
            } else {
                Logger.dev("fetching channel from cache: ${channel.url}")
            }

            // Every path that reaches this line leaves a GroupChannel here: a clean cached one,
            // the upserted result, or the cached fallback.
            val result = channel as GroupChannel
            if (result.myMemberState == MemberState.NONE) {
                // no longer a member
                collection.notifyChannelDeleted(CHANNEL_CHANGELOG, result.url)
            } else {
                collection.notifyChannelUpdated(CHANNEL_CHANGELOG, result)
            }
        } catch (e: SendbirdException) {
            Logger.dev(">> MessageCollection::checkChanges(). e: ${e.code}")
            // Only these two codes notify anything. They use the collection's channel URL rather
            // than channelUrl, and all other errors are only logged.
            if (e.code == 400108 || e.code == 400201) {
                collection.notifyChannelDeleted(CHANNEL_CHANGELOG, collection.channel.url)
            }
        }
    }
}
