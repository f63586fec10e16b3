/*
 * Parses text as a Double, returning null when the text is not a valid number.
 */
package app.purchase

internal class DoubleParser {

    companion object {

        @JvmStatic
        fun parseDoubleOrNull(value: String): Double? {
            return try {
                value.toDoubleOrNull()
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}
