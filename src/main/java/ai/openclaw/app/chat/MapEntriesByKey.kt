package ai.openclaw.app.chat

import kotlin.comparisons.compareValues

/** Orders pending run entries by their key. */
class MapEntriesByKey<T>() : Comparator<T> {

  /**
   * Plain string order: "run10" sorts before "run9", and uppercase before lowercase.
   */
  override fun compare(a: T, b: T): Int =
      compareValues((a as Map.Entry<String, *>).key, (b as Map.Entry<String, *>).key)
}
