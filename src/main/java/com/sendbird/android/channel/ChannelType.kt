/*
 * Kind of channel; createOrUpdateChannel builds a GroupChannel for GROUP and an OpenChannel
 * otherwise.
 */
package com.sendbird.android.channel

enum class ChannelType { OPEN, GROUP }
