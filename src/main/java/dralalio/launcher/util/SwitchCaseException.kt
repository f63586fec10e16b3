package dralalio.launcher.util

/** A `when` met a value that none of its branches handles. */
class SwitchCaseException(value: Any?) : RuntimeException("Unhandled case: $value")
