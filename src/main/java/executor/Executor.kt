package executor

import worker.BackgroundExecutor

class Executor(val first: BackgroundExecutor, val second: BackgroundExecutor)
