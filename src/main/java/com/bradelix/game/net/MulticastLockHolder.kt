package com.bradelix.game.net

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Holder do `MulticastLock` do WiFi. Se o serviço de WiFi não estiver
 * disponível, não há lock e as operações não fazem nada.
 */
class MulticastLockHolder(context: Context) {
    /**
     * Reference counted, so each acquire needs its own release before the lock is actually freed.
     */
    private val lock: WifiManager.MulticastLock? =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("global-conquest-lan")
            ?.apply { setReferenceCounted(true) }

    /** Adquire o lock (com contagem de referências). */
    fun acquire(): Result<Unit?> = runCatching { lock?.acquire() }

    /** Solta o lock, se estiver retido. */
    fun release(): Result<Unit> = runCatching {
        // Skipping release when not held avoids the under-locked exception.
        if (lock != null && lock.isHeld) {
            lock.release()
        }
    }
}
