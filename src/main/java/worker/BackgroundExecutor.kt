package worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs tasks in order on one daemon thread named after its id. */
class BackgroundExecutor(val id: Int) : Executor by Executors.newSingleThreadExecutor({ runnable ->
    Thread(runnable, "worker-$id").apply { isDaemon = true }
})
