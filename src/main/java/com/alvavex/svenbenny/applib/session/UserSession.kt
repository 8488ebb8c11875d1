package com.alvavex.svenbenny.applib.session

/**
 * The signed-in user's session; a reloaded config drops the current one.
 */
class UserSession {
    companion object {
        @JvmStatic
        var current: UserSession? = null
    }
}
