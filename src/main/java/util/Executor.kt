package util

import futures.FutureUtils
import threading.FutureState

/** Owns one future; setException fails it unless it is already set. */
class Executor {
    val future = FutureState()

    fun setException(e: Exception) {
        if (FutureUtils.atomicHelper.compareAndSetValue(future, null, e)) FutureUtils.complete(future)
    }
}
