/*
 * Holds a string key plus a lock-guarded list of strings, and converts it to and from Gson JSON.
 * Callers edit the list through synchronized methods and read copies of it. The nested adapter
 * writes the object using toJson and builds new instances from loosely typed JSON. Any field it
 * cannot convert becomes null: a missing key rejects the whole object, while a missing value
 * becomes an empty list.
 */
package com.sendbird.android.message

import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.utils.HashUtils
import com.sendbird.android.internal.utils.toJsonArray
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonDeserializationContext
import com.sendbird.android.shadow.com.google.gson.JsonDeserializer
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParseException
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.shadow.com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The class which has a key and a list of strings, so that it can be used to add various strings to a key
 * in a message in order to convey extra information about the message.
 */
class MessageMetaArray @JvmOverloads constructor(
    val key: String,
    value: List<String> = emptyList()
) {
    /**
     * Built from a copy of the constructor list, so later changes to the caller's list do not
     * reach it. Duplicates are allowed.
     */
    private val _value: MutableList<String> = value.toMutableList()

    val value: List<String>
        /**
         * Returns a copy taken under the lock, so callers can iterate it while other threads
         * change the list.
         */
        @Synchronized get() = _value.toList()

    @Synchronized
    fun addValue(value: String) {
        _value.add(value)
    }

    /**
     * Each element takes the lock on its own, so another thread's change can land between two
     * elements of the same call.
     */
    fun addValue(value: List<String>) = value.forEach { addValue(it) }

    @Synchronized
    fun removeValue(value: String) {
        // Removes only the first matching entry; for ["a", "a"], removing "a" leaves ["a"].
        _value.remove(value)
    }

    @Synchronized
    internal fun setValue(value: List<String>) {
        this._value.clear()
        this._value.addAll(value)
    }

    override fun toString(): String {
        return "MessageMetaArray(key='$key', _value=$_value)"
    }

    /**
     * Equality and hash both use only the key, so two instances with the same key but different
     * values are equal.
     */
    override fun hashCode(): Int = HashUtils.generateHashCode(key)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageMetaArray
        if (key != other.key) return false
        return true
    }

    @Synchronized
    internal fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("key", key)
            add("value", _value.toJsonArray())
        }
    }

    internal class MessageMetaArrayAdapter : JsonSerializer<MessageMetaArray>, JsonDeserializer<MessageMetaArray> {
        override fun serialize(
            messageMetaArray: MessageMetaArray,
            type: Type,
            jsonSerializationContext: JsonSerializationContext
        ): JsonElement {
            return messageMetaArray.toJson()
        }

        @Throws(JsonParseException::class)
        override fun deserialize(
            jsonElement: JsonElement,
            type: Type,
            jsonDeserializationContext: JsonDeserializationContext
        ): MessageMetaArray? {
            fun parseMetaArray(): MessageMetaArray? {
                // Input that is not a JSON object yields null, not an exception.
                if (!jsonElement.isJsonObject) return null
                val jsonObject = jsonElement.asJsonObject

                val key = run {
                    if (jsonObject.has("key")) {
                        return@run try {
                            val element = jsonObject["key"]
                            when (element) {
                                is JsonPrimitive -> {
                                    // A number key is turned into text, so 5 becomes "5".
                                    element.asStringOrNull()
                                }
                                is JsonObject, is JsonArray -> element as String
                                else -> null
                            }
                        } catch (e: Exception) {
                            Logger.d(e)
                            null
                        }
                    }

                    // Reached when "key" is absent. The elvis below then makes the whole parse
                    // return null.
                    null
                } ?: return null

                val value = run {
                    if (jsonObject.has("value")) {
                        return@run try {
                            val element = jsonObject["value"]
                            when (element) {
                                is JsonPrimitive -> {
                                    // A primitive cannot be read as an array, so this yields null
                                    // and the value falls back to an empty list.
                                    element.asJsonArrayOrNull()
                                }
                                is JsonObject, is JsonArray -> element as JsonArray
                                else -> null
                            }
                        } catch (e: Exception) {
                            Logger.d(e)
                            null
                        }
                    }

                    null
                }?.map { it.asStringOrNull() }?.filterNotNull()

                return MessageMetaArray(key, value ?: emptyList())
            }

            return parseMetaArray()
        }

        // Lenient conversion: an element of an unexpected type is logged and yields null instead of throwing.
        private fun JsonElement.asStringOrNull(): String? = try {
            asString
        } catch (e: Exception) {
            // JSON nulls are skipped without logging; only other mismatched types are reported.
            if (this !is JsonNull) {
                Logger.dev("Json parse expected : ${String::class.java.simpleName}, actual: $this")
            }
            null
        }

        private fun JsonElement.asJsonArrayOrNull(): JsonArray? = try {
            asJsonArray
        } catch (e: Exception) {
            if (this !is JsonNull) {
                Logger.dev("Json parse expected : ${JsonArray::class.java.simpleName}, actual: $this")
            }
            null
        }
    }
}
