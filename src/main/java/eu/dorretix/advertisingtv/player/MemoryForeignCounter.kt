/*
 * Keeps the count in a plain field, so it resets whenever a new instance is created.
 */
package eu.dorretix.advertisingtv.player

/** Čistě in-memory varianta. */
class MemoryForeignCounter(private var value: Long = 0L) : ForeignCounter {
    override fun get(): Long = value
    override fun increment() { value += 1 }
}
