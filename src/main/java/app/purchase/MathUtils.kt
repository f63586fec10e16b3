package app.purchase

object MathUtils {
    /** [value], at most [max]. */
    fun clampMax(value: Int, max: Int): Int = if (value > max) max else value
}
