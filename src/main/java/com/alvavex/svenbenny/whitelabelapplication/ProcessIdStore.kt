/*
 * Opens a private preferences file and an editor for it when created.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences that keep the id of the process that last saved the activity's state.
 */
class ProcessIdStore(context: Context) {
    val prefs: SharedPreferences? = context.getSharedPreferences("process_id_store", Context.MODE_PRIVATE)
    /**
     * Each instance has its own editor, and its changes persist only after apply or commit.
     */
    val editor: SharedPreferences.Editor? = prefs?.edit()
}
