/*
 * Attaches one exception to another by calling Throwable.addSuppressed through reflection. The
 * method is looked up once, when the holder object is first used, and the call is skipped if no
 * match was found. The class also hands out Kotlin's default random source, and both methods are
 * open for subclasses to replace.
 */
package app.purchase

import java.lang.reflect.Method
import kotlin.random.Random

open class SuppressedExceptions {
    open fun createRandomProvider(): Random = Random.Default

    open fun addSuppressed(target: Throwable, suppressed: Throwable) {
        // A null method means the lookup failed, so the suppressed exception is silently dropped.
        val method = AddSuppressedMethodHolder.addSuppressedMethod ?: return
        method.invoke(target, suppressed)
    }

    private object AddSuppressedMethodHolder {
        val addSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            var found: Method? = null
            for (method in methods) {
                // Matching on a single Throwable parameter passes over any overload that takes
                // other parameters.
                if (method.name == "addSuppressed" &&
                    method.parameterTypes.singleOrNull() == Throwable::class.java
                ) {
                    found = method
                    break
                }
            }
            addSuppressedMethod = found
            for (method in methods) {
                if (method.name == "getSuppressed") {
                    break
                }
            }
        }
    }
}
