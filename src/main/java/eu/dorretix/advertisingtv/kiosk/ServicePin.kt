package eu.dorretix.advertisingtv.kiosk

import android.content.Context
import eu.dorretix.advertisingtv.data.store.ServicePinHash

/**
 * Servisní PIN: ověřuje se proti uloženému hashi vázanému na `deviceId`.
 *
 * Matematika je v `ServicePinHash`; tato vrstva přidává JEN state + lockout.
 */
class ServicePin(
    private val deviceId: () -> String?,
    private val storedHash: () -> String?,
    /**
     * Nouzová záloha, JEN dokud kiosek nemá uložený hash nebo deviceId.
     * Jinak je rozhodující výhradně hash a tahle hodnota se ignoruje.
     */
    private val fallbackPin: String,
    private val lock: LockStore = MemoryLockStore(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    interface LockStore {
        var wrong: Int
        var lockedUntil: Long
    }

    class MemoryLockStore : LockStore {
        override var wrong = 0
        override var lockedUntil = 0L
    }

    class PrefsLockStore(context: Context) : LockStore {
        private val prefs = context.getSharedPreferences("service_pin", Context.MODE_PRIVATE)
        /**
         * Stored in SharedPreferences, so the count and lock survive restarts; apply() writes in
         * the background.
         */
        override var wrong: Int
            get() = prefs.getInt("wrong", 0)
            set(v) { prefs.edit().putInt("wrong", v).apply() }
        override var lockedUntil: Long
            get() = prefs.getLong("locked_until", 0L)
            set(v) { prefs.edit().putLong("locked_until", v).apply() }
    }

    sealed interface Result {
        data object Ok : Result
        data class Wrong(val triesLeft: Int) : Result
        data class Locked(val secondsLeft: Int) : Result
    }

    /** Ověří PIN. 5 chyb => 5 min zámek; úspěch resetuje počítadlo. */
    fun check(pin: String): Result {
        val now = nowMs()
        var lockedUntil = lock.lockedUntil
        // Zámek sahající dál než LOCK_MS od teď se zkrátí.
        if (lockedUntil > now + LOCK_MS) {
            lock.lockedUntil = now + LOCK_MS
            lockedUntil = now + LOCK_MS
        }
        // Počkat na zámek až skončí — i když aktuální PIN je správný.
        if (now < lockedUntil) {
            // Rounds up, so 1 ms left reports 1 s and 1500 ms reports 2 s, never 0.
            val secs = ((lockedUntil - now + 999) / 1000).toInt()
            return Result.Locked(secs)
        }
        if (isCorrect(pin)) {
            // Only success clears the count; an expired lockedUntil needs no reset.
            lock.wrong = 0
            return Result.Ok
        }
        val wrong = lock.wrong + 1
        if (wrong >= MAX_TRIES) {
            // Zámek; až ten vyprší, začne se počítat zase od nuly.
            lock.wrong = 0
            lock.lockedUntil = now + LOCK_MS
            // Always 300 s, the full LOCK_MS.
            return Result.Locked((LOCK_MS / 1000).toInt())
        }
        lock.wrong = wrong
        return Result.Wrong(MAX_TRIES - wrong)
    }

    private fun isCorrect(pin: String): Boolean {
        // Anything but four ASCII digits fails before any hash lookup and still counts as a wrong
        // try.
        if (pin.length != 4 || pin.any { it !in '0'..'9' }) return false

        val stored = storedHash()
        val normalizedStored = ServicePinHash.normalize(stored)
        val device = deviceId()
        return if (normalizedStored != null && device != null) {
            ServicePinHash.matches(device, pin, normalizedStored)
        } else {
            // Bez uloženého hashe nebo deviceId se porovná se záložním PINem.
            pin == fallbackPin
        }
    }

    companion object {
        const val MAX_TRIES = 5
        const val LOCK_MS = 5 * 60 * 1000L
    }
}
