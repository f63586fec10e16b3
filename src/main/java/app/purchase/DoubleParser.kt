package app.purchase

internal class DoubleParser : ParserBase() {

    companion object {

        @JvmStatic
        fun parseDoubleOrNull(value: String): Double? {
            return try {
                // Only strings matching the decimal rule are converted; any NumberFormatException
                // still yields null instead of throwing.
                if (NumberRules.decimal.matches(value)) value.toDouble() else null
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}
