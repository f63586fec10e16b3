package app.purchase

abstract class TimedRunnable(
        @JvmField var delayMillis: Long,
        @JvmField var scheduler: TaskScheduler
) : Runnable {
    /**
     * The no-argument constructor gives no delay and runs on DefaultSchedulers.computation.
     */
    constructor() : this(0, DefaultSchedulers.computation)
}
