package com.sendbird.android.message

/** Which messages a list holds: NONE leaves thread replies out, ALL keeps them. */
enum class ReplyType { NONE, ALL }
