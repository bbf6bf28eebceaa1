package core

import auth.User
import com.google.android.gms.tasks.TaskCompletionSource
import database.Event
import local.LocalStore

fun interface Callback {
    fun onEvent(value: Any?, event: Any?)
}

class EventManager {
    val listeners = HashSet<Callback>()
}

class SyncEngine(
    var currentUser: User,
    val localStore: LocalStore,
    val remoteStore: RemoteStore,
    private val eventManager: EventManager,
) {
    /** Tasks waiting for writes, by the batch id they wait for. */
    val pendingWriteTasks = HashMap<Int, MutableList<TaskCompletionSource<*>>>()

    fun notifyChanges(documents: Map<String, Any?>, event: Event?) {
        for (listener in eventManager.listeners) listener.onEvent(documents, event)
    }
}
