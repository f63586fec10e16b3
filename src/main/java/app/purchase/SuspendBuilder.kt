/*
 * Builds a cold Flow whose block runs on each collection.
 */
package app.purchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

fun <T> createFlow(function:suspend FlowCollector<T>.() -> Unit):Flow<T>{
    return flow(function)
}
