package threading

import java.util.concurrent.atomic.AtomicReference

/** value is null until set: the result, FutureUtils.nullValue, or the exception. */
class FutureState {
    val value = AtomicReference<Any?>()
    @Volatile
    var done = false
}
