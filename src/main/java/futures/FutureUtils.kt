package futures

import threading.FutureState

object FutureUtils {
    /** Stands for a null result, as null means "not set yet". */
    val nullValue = Any()
    val atomicHelper = AtomicHelper()

    fun complete(future: FutureState) {
        future.done = true
    }

    class AtomicHelper {
        fun compareAndSetValue(future: FutureState, expect: Any?, value: Any?) =
            future.value.compareAndSet(expect, value)
    }
}
