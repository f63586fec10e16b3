package app.purchase

import dralalio.launcher.scrollbar.SectionType
import java.util.concurrent.atomic.AtomicLong

object Clock {
  /** Source of fallback ids, starting at 7 shl 32. */
  private val offsetCounter: AtomicLong = AtomicLong(7L shl 32)
  private val plainCounter: AtomicLong = AtomicLong()

  fun idForScrollbar(type: SectionType): Long {
    // Tag 5 sits in the high bits. For example, ordinal 2 gives 21474836482.
    return (5L shl 32)
    .plus(type.ordinal)
  }

  fun idForEnumValue(channel: Channel): Long {
    return (4L shl 32)
    .plus(channel.ordinal)
  }


  fun firstFlaggedId(info: ItemInfo): Long {
    // Or-ing needs rawId to fit in the low 32 bits, or it overlaps the tag.
    return (1L shl 32)
    .or(info.rawId())
  }

  /** The raw id of [info] with the second flag set. */
  fun secondFlaggedId(info: ItemInfo): Long {
    return (2L shl 32)
    .or(info.rawId())
  }
  /** gets the next value of a counter starting at 0. */
  fun nextSequenceId(): Long = plainCounter.getAndIncrement()

  /** Tags a non-negative [i] with flag 3; otherwise falls back to [nextOffsetId]. */
  fun idFromInt(i: Int): Long {
    val long = i.toLong()
    // For an Int only negatives fail this test. For example, 7 gives 12884901895 and -1 falls
    // back.
    return if (0 <= long && 1L shl 32 > long) long.or(3L shl 32) else nextOffsetId()
  }

  /**
   * AtomicLong gives each caller a distinct value across threads.
   */
  fun nextOffsetId(): Long = offsetCounter.getAndIncrement()

  /** the raw id of this item's model */
  fun ItemInfo.rawId(): Long = itemModel.rawId()
}
