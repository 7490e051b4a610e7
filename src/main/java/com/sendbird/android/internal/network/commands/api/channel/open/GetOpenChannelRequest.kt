/*
 * Builds the GET path for one open channel, with the channel URL encoded into a single path
 * segment.
 */
package com.sendbird.android.internal.network.commands.api.channel.open

import com.sendbird.android.internal.network.commands.api.GetRequest
import com.sendbird.android.internal.network.commands.api.urlEncoded

internal class GetOpenChannelRequest(channelUrl: String, val isInternal: Boolean) : GetRequest {
    override val url = "/v3/open_channels/${channelUrl.urlEncoded()}"
}
