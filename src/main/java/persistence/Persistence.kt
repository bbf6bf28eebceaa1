package persistence

class Persistence {
    fun runTask(name: String, task: Runnable) = task.run()

    companion object {
        fun check(message: String, condition: Boolean) = kotlin.check(condition) { message }
    }
}
