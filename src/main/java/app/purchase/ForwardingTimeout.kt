/*
 * Wraps an okio Timeout and sends each overridden call to a delegate that setDelegate can swap at
 * any time, returning this for chaining. Calls return the delegate's own result, so chained calls
 * such as timeout(...).deadlineNanoTime(...) act on the delegate rather than on this wrapper, and
 * a swap only affects later calls.
 */
package app.purchase

import okio.Timeout

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

open class ForwardingTimeout(private var delegate: Timeout) : Timeout() {

    fun getDelegate() = delegate

    fun setDelegate(delegate: Timeout): ForwardingTimeout {
        this.delegate = delegate
        return this
    }

    override fun clearDeadline(): Timeout {
        return delegate.clearDeadline()
    }

    override fun clearTimeout(): Timeout {
        return delegate.clearTimeout()
    }

    override fun deadlineNanoTime(): Long {
        return delegate.deadlineNanoTime()
    }

    override fun deadlineNanoTime(nanoTime: Long): Timeout {
        return delegate.deadlineNanoTime(nanoTime)
    }

    override fun hasDeadline(): Boolean {
        return delegate.hasDeadline()
    }

    @Throws(InterruptedIOException::class)
    override fun throwIfReached() {
        return delegate.throwIfReached()
    }

    override fun timeout(timeout: Long, unit: TimeUnit): Timeout {
        return delegate.timeout(timeout, unit)
    }

    override fun timeoutNanos(): Long {
        return delegate.timeoutNanos()
    }

}
