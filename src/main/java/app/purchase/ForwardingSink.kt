/*
 * Wraps an okio Sink and passes write, flush, timeout and close straight to it, so a subclass
 * overrides only the calls it needs to change.
 */
package app.purchase

import okio.Buffer
import okio.Sink
import okio.Timeout

abstract class ForwardingSink(private val delegate: Sink) : Sink {

    override fun write(source: Buffer, byteCount: Long) {
        delegate.write(source, byteCount)
    }

    override fun flush() {
        delegate.flush()
    }

    override fun timeout(): Timeout = delegate.timeout()

    override fun close() {
        delegate.close()
    }

    /**
     * Prints the concrete subclass name around the wrapped sink.
     */
    override fun toString() = "${javaClass.simpleName}($delegate)"
}
