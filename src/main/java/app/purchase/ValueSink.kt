package app.purchase

/**
 * Receives the outcome of a suspended computation and exposes the
 * [ExecutionContext] it runs in.
 */
public interface ValueSink<in T> {
    /**
     * Called once with the computation's result; the sink's type parameter is contravariant.
     */
    public fun deliver(value: T)

    public fun getContext(): ExecutionContext
}
