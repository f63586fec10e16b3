package app.purchase

/** Validates the end index of a range against a size. */
internal object RangeChecks {
  @JvmStatic
  fun checkToIndex(toIndex: Int, size: Int) {
    // A toIndex equal to size is accepted, since the end index is exclusive.
    if (toIndex > size) {
      throw IndexOutOfBoundsException(
        "toIndex ($toIndex) is greater than size ($size)."
      )
    }
  }
}
