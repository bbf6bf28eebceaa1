package events

import registry.Registry

interface Listener

/** Adds the listener to the registry when run. */
class Registration(private val listener: Listener, private val registry: Registry) : Runnable {
    override fun run() {
        registry.listeners.add(listener)
    }
}
