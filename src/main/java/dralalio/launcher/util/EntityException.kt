/*
 * An unchecked exception that carries a message and an optional cause.
 */
package dralalio.launcher.util

class EntityException constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
