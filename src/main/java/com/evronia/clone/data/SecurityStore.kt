/*
 * Keeps a salted SHA-256 PIN hash, an app-lock flag and per-clone vault flags in one private
 * preferences file. setPin stores a fresh random salt beside the hash, and verifyPin rehashes the
 * input with that salt and compares. Clearing the PIN also switches app lock off, and
 * isAppLockEnabled reports false whenever no hash is stored.
 */
package com.evronia.clone.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Stores a PIN (salted SHA-256) and two security toggles:
 *  - per-clone vault lock (which clones require the PIN to open)
 *  - app lock (require the PIN to open the app itself)
 */
class SecurityStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("clone_security", Context.MODE_PRIVATE)

    fun hasPin(): Boolean = prefs.contains(KEY_HASH)

    fun setPin(pin: String) {
        // A new 16-byte salt is drawn on every call, so setting the same PIN twice stores
        // different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP)
        prefs.edit()
            .putString(KEY_SALT, saltB64)
            .putString(KEY_HASH, hash(pin, saltB64))
            .apply()
    }

    fun verifyPin(pin: String): Boolean {
        // If no salt or no hash is stored, as after clearPin, every PIN is rejected.
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val stored = prefs.getString(KEY_HASH, null) ?: return false
        return stored == hash(pin, salt)
    }

    fun clearPin() {
        prefs.edit().remove(KEY_HASH).remove(KEY_SALT).putBoolean(KEY_APP_LOCK, false).apply()
    }

    // --- App lock ---
    fun isAppLockEnabled(): Boolean = hasPin() && prefs.getBoolean(KEY_APP_LOCK, false)
    fun setAppLock(enabled: Boolean) { prefs.edit().putBoolean(KEY_APP_LOCK, enabled).apply() }

    // --- Per-clone vault ---
    fun isVaulted(pkg: String, userId: Int): Boolean =
        prefs.getBoolean(PREFIX_VAULT + "${pkg}#${userId}", false)

    fun setVaulted(pkg: String, userId: Int, vaulted: Boolean) {
        prefs.edit().apply {
            // Only true is written; unvaulting removes the key, so isVaulted falls back to false.
            if (vaulted) putBoolean(PREFIX_VAULT + "${pkg}#${userId}", true)
            else remove(PREFIX_VAULT + "${pkg}#${userId}")
        }.apply()
    }

    private fun hash(pin: String, saltB64: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Salt bytes go in before the UTF-8 PIN bytes, so the digest covers the salt followed by
        // the PIN.
        digest.update(Base64.decode(saltB64, Base64.NO_WRAP))
        val out = digest.digest(pin.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    private companion object {
        const val KEY_SALT = "pin_salt"
        const val KEY_HASH = "pin_hash"
        const val KEY_APP_LOCK = "app_lock"
        /**
         * Vault keys take the form vault_<pkg>#<userId>.
         */
        const val PREFIX_VAULT = "vault_"
    }
}
