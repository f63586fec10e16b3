/*
 * Holds two Float values as an immutable pair with value-based equality and destructuring.
 */
package dralalio.launcher.weather

data class FloatPair(val first: Float, val second: Float)
