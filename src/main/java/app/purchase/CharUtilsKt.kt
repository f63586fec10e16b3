/*
 * Char helpers delegating to java.lang.Character: a whitespace-or-space test, digit values by
 * radix and a radix range check.
 */
package app.purchase

fun Char.isWhitespaceOrSpace(): Boolean {
    return Character.isWhitespace(this) || Character.isSpaceChar(this)
}

fun Char.digitOf(radix: Int): Int {
    return Character.digit(this.code, radix)
}

fun checkRadix(radix: Int): Int {
    // Outside 2..36 this throws IllegalArgumentException.
    require(radix in Character.MIN_RADIX..Character.MAX_RADIX) {
        "radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}"
    }
    return radix
}
