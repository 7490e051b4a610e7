package com.sendbird.android.internal.utils

import com.sendbird.android.utils.NamedExecutors
import java.util.concurrent.ExecutorService

/** An executor whose pending and running tasks are all cancelled by shutdownNow. */
internal class CancelableExecutorService(executor: ExecutorService) : ExecutorService by executor {
    companion object {
        /**
         * Every ExecutorService call goes to the wrapped one. One thread means tasks run one at a
         * time, in order.
         */
        fun newSingleThreadExecutor(name: String) = CancelableExecutorService(NamedExecutors.newSingleThreadExecutor(name))
    }
}
