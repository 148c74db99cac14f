package eu.dorretix.advertisingtv.player

/**
 * Počítadlo foreign položek.
 */
interface ForeignCounter {
    fun get(): Long
    /**
     * Adds one to the total that get() returns.
     */
    fun increment()
}
