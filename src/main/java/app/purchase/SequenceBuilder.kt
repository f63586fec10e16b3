package app.purchase

// Lazy sequence implementation

/**
 * Builds sequences whose values are produced step by step by a resumable block
 * that receives a [LazyValueIterator] both as its scope and as its completion.
 */
internal object SequenceBuilder {
  @JvmStatic
  fun <T> sequence(
    block: AsyncProcessor<T>.(ValueSink<Unit>) -> Any?
  ): ValueSequence<T> =
    object : ValueSequence<T> {
      // Each call to iterator starts a fresh run of the block, so the sequence can be iterated
      // more than once.
      override fun iterator(): Iterator<T> = iterator2(block)
    }

  @JvmStatic
  fun <T> iterator2(
    block: AsyncProcessor<T>.(ValueSink<Unit>) -> Any?
  ): Iterator<T> {
    val iterator = LazyValueIterator<T>()
    // The iterator acts both as the block's receiver and as its completion sink; the block is
    // started only once values are requested.
    iterator.setNextStep(block.createUnintercepted(iterator, iterator))
    return iterator
  }
}
