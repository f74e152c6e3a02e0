package com.bradelix.game.net

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Holds the Wi-Fi `MulticastLock`. If the Wi-Fi service is not
 * available, there is no lock and the operations do nothing.
 */
class MulticastLockHolder(context: Context) {
    /**
     * Reference counted, so each acquire needs its own release before the lock is actually freed.
     */
    private val lock: WifiManager.MulticastLock? =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("global-conquest-lan")
            ?.apply { setReferenceCounted(true) }

    /** Acquires the lock (reference counted). */
    fun acquire(): Result<Unit?> = runCatching { lock?.acquire() }

    /** Releases the lock, if it is held. */
    fun release(): Result<Unit> = runCatching {
        // Skipping release when not held avoids the under-locked exception.
        if (lock != null && lock.isHeld) {
            lock.release()
        }
    }
}
