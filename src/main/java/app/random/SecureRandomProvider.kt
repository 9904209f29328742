package app.random

import java.util.Random

/**
 *
 * Provides a thread-local [Random], used on SDK versions below 34.
 *
 */
class SecureRandomProvider : RandomProvider() {

  val randomThreadLocal = RandomThreadLocal()

  /**
   * Fetched through randomThreadLocal.get() on every access rather than kept in a field.
   */
  override val random: Random
    get() = randomThreadLocal.get()
}
