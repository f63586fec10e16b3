/*
 * Declares a four-argument function type whose calls go through the invoke operator.
 */
package app.purchase

interface Function4<P1, P2, P3, P4, R> : kotlin.Function<R> {
    operator fun invoke(param1: P1, param2: P2, param3: P3, param4: P4): R;
}
