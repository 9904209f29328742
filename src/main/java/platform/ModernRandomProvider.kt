package platform

import app.random.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/** Draws from the platform's per-thread [ThreadLocalRandom] (SDK 34 and above). */
class ModernRandomProvider : RandomProvider() {
    override val random: Random
        get() = ThreadLocalRandom.current()
}
