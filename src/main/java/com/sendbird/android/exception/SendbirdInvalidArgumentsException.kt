/*
 * Error for bad arguments, always carrying code ERROR_INVALID_PARAMETER.
 */
package com.sendbird.android.exception

class SendbirdInvalidArgumentsException(message: String) : SendbirdException(message, ERROR_INVALID_PARAMETER) {
    companion object {
        const val ERROR_INVALID_PARAMETER = 800110
    }
}
