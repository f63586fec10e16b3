package app.purchase

import kotlinx.coroutines.internal.LockFreeTaskQueue

/**
 * The false argument passed to the queue selects multi-consumer mode.
 */
class TimedRunnableQueue : LockFreeTaskQueue<TimedRunnable>(false)
