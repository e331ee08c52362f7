package executor

import java.util.concurrent.Executor

/** Holds the pool that runs background tasks. */
class ExecutorHolder(@JvmField val pool: Executor)
