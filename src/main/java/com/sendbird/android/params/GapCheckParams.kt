package com.sendbird.android.params

import com.sendbird.android.channel.ChannelType

/** Two time ranges, with how many messages the client holds in each. */
internal class GapCheckParams(
    val channelUrl: String,
    val channelType: ChannelType,
    val prevStartTs: Long,
    val prevEndTs: Long,
    val prevCount: Int,
    val nextStartTs: Long,
    val nextEndTs: Long,
    val nextCount: Int,
)
