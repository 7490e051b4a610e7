package com.sendbird.android.channel

import com.sendbird.android.shadow.com.google.gson.JsonObject

abstract class BaseChannel internal constructor(val url: String, val channelType: ChannelType) {
    var name: String = ""
        private set

    /** Takes the server's fields in place, so every holder of this instance sees them. */
    internal open fun update(json: JsonObject) {
        // A JSON without "name" keeps the current name, so a partial update does not blank it.
        name = json["name"]?.asString ?: name
    }

    override fun toString(): String = "${javaClass.simpleName}(url=$url, name=$name)"
}

class OpenChannel internal constructor(url: String) : BaseChannel(url, ChannelType.OPEN)
