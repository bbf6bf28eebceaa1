package local

/** kind 0 starts the index manager, 1 the current mutation queue. */
class LocalStoreTask(private val localStore: LocalStore, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) localStore.indexManager.started = true else localStore.mutationQueue.started = true
    }
}

/** Configures the given indexes; kind 1 is the only one used. */
class IndexConfigTask(private val localStore: LocalStore, private val indexes: List<*>, kind: Int) : Runnable {
    override fun run() {
        localStore.indexManager.indexes = indexes
    }
}
