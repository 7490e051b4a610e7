/*
 * Runs each GET on a cached thread pool and returns a Future of Response. The request path is
 * appended to apiHost and sent with a User-Id header. The body is parsed as JSON, read from the
 * error stream when the status is 400 or above. A JSON object with error set to true becomes a
 * Failure with its message and code, and any exception also becomes a Failure. Anything else is a
 * Success, including a 4xx body without the error flag.
 */
package com.sendbird.android.internal.network

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.commands.api.GetRequest
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonParser
import com.sendbird.android.utils.NamedExecutors
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Future

/** Sends GETs to the server as the current user; an error body becomes a failure with its code. */
internal class RequestQueue(private val context: SendbirdContext) {
    private val executor = NamedExecutors.newCachedThreadPool("api")

    fun send(request: GetRequest): Future<Response<JsonElement>> = executor.submit<Response<JsonElement>> {
        try {
            val connection = openConnection(context, request.url)
            // For status 400 and above, HttpURLConnection's inputStream throws, so the errorStream
            // is read to get the server's error JSON.
            val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
            val json = stream.bufferedReader().use { JsonParser.parseReader(it) }
            val error = json.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it["error"]?.asBoolean == true }
            if (error != null) {
                // A missing code becomes 0.
                Response.Failure(SendbirdException(error["message"]?.asString, error["code"]?.asInt ?: 0))
            } else {
                Response.Success(json)
            }
        } catch (e: Exception) {
            Response.Failure(SendbirdException(e))
        }
    }

    companion object {
        /**
         * The connect timeout is fixed at 10 s, and the read timeout is 30 s unless given. path is
         * appended to apiHost as is, so it must start with a slash.
         */
        fun openConnection(context: SendbirdContext, path: String, readTimeoutMs: Int = 30_000): HttpURLConnection =
            (URL(context.apiHost + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = readTimeoutMs
                setRequestProperty("User-Id", context.userId)
            }
    }
}
