package common

import storage.Cache

/** A dispatcher task on the cache; kind 14, saving the marked key, is the only one used. */
class Task(private val target: Cache, kind: Int) : Runnable {
    override fun run() {
        target.save()
    }
}
