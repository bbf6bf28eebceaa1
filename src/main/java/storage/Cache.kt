package storage

import dispatch.Dispatcher
import java.util.concurrent.atomic.AtomicMarkableReference

/** currentKey is marked while it is not saved yet. */
class Cache(val dispatcher: Dispatcher) {
    val currentKey = AtomicMarkableReference<String?>(null, false)
    var savedKey: String? = null
        private set

    fun save() {
        synchronized(currentKey) {
            if (currentKey.isMarked) {
                savedKey = currentKey.reference
                currentKey.set(savedKey, false)
            }
        }
    }
}
