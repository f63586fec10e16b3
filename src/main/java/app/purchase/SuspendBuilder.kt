package app.purchase

/**
 * Wraps the suspend block in a SafeFlow and returns it as a Flow.
 */
fun <T> createFlow(function:suspend FlowCollector<T>.() -> Unit):Flow<T>{
    return app.purchase.SafeFlow(function)
}
