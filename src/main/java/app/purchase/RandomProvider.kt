package app.purchase

import java.util.Random

class RandomProvider : PlatformRandom() {

    private val randomHolder = RandomHolder()

    override fun getRandom(): Random
            = randomHolder.get()

    /**
     * Each thread gets its own Random, created lazily on its first get().
     */
    class RandomHolder internal constructor() : ThreadLocal<Random>() {

        override fun initialValue(): Random {
            return Random()
        }
    }
}
