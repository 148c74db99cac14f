/*
 * Keeps a count in memory and writes each increment to private shared preferences, so the count
 * survives restarts.
 */
package eu.dorretix.advertisingtv.player

import android.content.Context
import android.content.SharedPreferences

/** Persistenter Zählerstand (überlebt Neustarts). */
class PrefsForeignCounter(context: Context) : ForeignCounter {
    private val prefs = context.applicationContext
        .getSharedPreferences("playback", Context.MODE_PRIVATE)
    /**
     * Loaded once at construction, starting at zero if nothing is stored; get then reads only this
     * cached value.
     */
    private var cached = prefs.getLong(KEY, 0L)
    override fun get(): Long = cached
    override fun increment() {
        cached += 1
        prefs.edit().putLong(KEY, cached).apply()
    }

    private companion object { const val KEY = "foreign_counter" }
}
