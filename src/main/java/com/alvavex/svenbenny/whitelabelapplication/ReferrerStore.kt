/*
 * Keeps one referrer string in private SharedPreferences. init must be called first, because every
 * other member uses prefs or editor with !! and throws NullPointerException until then.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

object ReferrerStore {
    private val prefsName = "a"
    private val referrerNameKey = "referrer_name"
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    @JvmStatic
    val referrerName: String get() {
        return prefs!!.getString(referrerNameKey, "")
    }

    @JvmStatic
    fun init(context: Context) {
        // Later calls are no-ops, so the store stays bound to the first context passed in.
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            editor = prefs!!.edit()
        }
    }

    @JvmStatic
    fun saveReferrer(referrer: String) {
        editor!!.putString(referrerNameKey, referrer)
        // commit writes synchronously on the calling thread.
        editor!!.commit()
    }

    @JvmStatic
    fun clearReferrer() {
        editor!!.remove(referrerNameKey)
        editor!!.commit()
    }

    @JvmStatic
    fun clearAll() {
        // This clears every key in the preferences file, not only the referrer entry.
        editor!!.clear()
        editor!!.commit()
    }
}
