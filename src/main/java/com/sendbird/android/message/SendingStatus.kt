/*
 * States a message can be in while it is being sent.
 */
package com.sendbird.android.message

enum class SendingStatus { NONE, PENDING, FAILED, SUCCEEDED, CANCELED }
