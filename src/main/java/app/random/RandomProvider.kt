package app.random

import java.util.Random

/**
 *
 * Base for random number providers backed by a [Random].
 *
 */
abstract class RandomProvider : RandomSources() {

  /**
   *
   * Provides the next int value from [random]
   *
   */
  fun nextRandomInt() : Int {
    // Covers the full 32-bit range, negatives included; each call reads random afresh.
    return random.nextInt()
  }

  /**
   *
   * The [Random] that values are drawn from
   *
   */
  abstract val random : Random
}
