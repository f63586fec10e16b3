/*
 * Converts one nullable string into another, possibly null, string.
 */
package app.purchase

interface StringTransform {
    fun transform(input: String?): String?
}
