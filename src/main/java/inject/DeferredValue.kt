package inject

fun interface DeferredValue {
    fun get(): Any?
}
