/*
 * Keeps the session in a static field, which is null until some caller sets a session.
 */
package com.alvavex.svenbenny.applib.session

/**
 * The signed-in user's session: the user and the token the backend knows them by. A reloaded
 * config drops the current one.
 */
class UserSession(val user: String, val token: String) {
    companion object {
        @JvmStatic
        var current: UserSession? = null
    }
}
