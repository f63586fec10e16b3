package app.purchase

/**
 * As a data class, equality and hashing cover both fields; `oc` may be null.
 */
data class OcWithCount(val oc: Oc?, val count: Int)
