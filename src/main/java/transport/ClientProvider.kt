package transport

import priority.ThreadPriority

/** A transport context: the backend to send to and the priority to send at. */
data class ClientProvider(val backend: String, val priority: ThreadPriority = ThreadPriority.DEFAULT) {
    fun withPriority(priority: ThreadPriority) = copy(priority = priority)
}
