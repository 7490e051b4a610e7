/*
 * Builds the GET path for one group channel, with the channel URL encoded into a single path
 * segment.
 */
package com.sendbird.android.internal.network.commands.api.channel.group

import com.sendbird.android.internal.network.commands.api.GetRequest
import com.sendbird.android.internal.network.commands.api.urlEncoded

internal class GetGroupChannelRequest(channelUrl: String, val isInternal: Boolean) : GetRequest {
    override val url = "/v3/group_channels/${channelUrl.urlEncoded()}"
}
