package dralalio.launcher.util

object TimeUtils {
    /** Where now lies between start and end, from 0 to 1. */
    fun fractionBetween(start: Long, end: Long, now: Long): Float =
        ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
}
