package com.sendbird.android.internal.network.commands.api

import java.net.URLEncoder

/** A GET to the server: [url] is the path and query below the context's apiHost. */
internal interface GetRequest {
    val url: String
}

internal fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")

/**
 * Null values are left out, and "?" is always added: ("a" to 1, "b" to null) gives "?a=1".
 */
internal fun queryOf(vararg params: Pair<String, Any?>): String =
    params.filter { it.second != null }.joinToString("&", "?") { "${it.first}=${it.second.toString().urlEncoded()}" }
