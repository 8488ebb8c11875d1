/*
 * Logs a failed category fetch with a fixed message under IssuesFragment's log tag. It holds no
 * state, so the single companion instance can be reused.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.svenbenny.mibkit.utils.Logger
import rx.functions.Action1

/**
 * Shared error callback for the category fetch.
 */
internal class ErrorLogAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Logger.error(IssuesFragment.logTag, "Unable to get categories", throwable)
    }

    companion object {
        val instance = ErrorLogAction()
    }
}
