package database

import core.Callback

class Event

/** A listener of the client's event manager. */
interface QueryListener : Callback

fun interface EventListener {
    fun onEvent(event: Event)
}

class AsyncListener(val delegate: EventListener)

class ListenerCall(val listener: AsyncListener)
