/*
 * Drives FavoritesService through its Messenger, as a bound client does, while a client Messenger
 * on the main looper records what the service sends back. The one test walks registration, an
 * issue favourite, a page bookmark, removing each kind and unregistration. It then checks which
 * notifications were heard, in order.
 */
package com.alvavex.svenbenny.applib.services

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.KEY_FAVORITE_ID
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.KEY_ISSUE_PATH
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.KEY_NOTIFY
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.KEY_PAGE_ID
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_FAVORITE_ADDED
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_FAVORITE_REMOVED
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_REGISTER_CLIENT
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_REMOVE_ISSUE_FAVORITES
import com.alvavex.svenbenny.applib.services.FavoritesService.Companion.MSG_UNREGISTER_CLIENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesServiceTest {
    /**
     * Favourites of this path are keyed by its last segment, "123".
     */
    private val issue = "/data/issues/123"

    @Test
    fun favouritesAndBookmarksReachRegisteredClients() {
        val service = Robolectric.setupService(FavoritesService::class.java)
        // The binder from onBind is wrapped, so messages reach the service's handler as they would
        // from another component.
        val messenger = Messenger(service.onBind(Intent()))
        val heard = ArrayList<String>()
        // Records the message code and the favourite and page ids, which are null when absent.
        // Returning true marks the message handled.
        val client = Messenger(Handler(Looper.getMainLooper()) {
            heard.add("${it.what} ${it.data.getString(KEY_FAVORITE_ID)} ${it.data.getString(KEY_PAGE_ID)}"); true
        })
        fun send(what: Int, vararg keys: Pair<String, Any>) {
            val msg = Message.obtain(null, what)
            // replyTo tells the service which client to register, unregister or notify.
            msg.replyTo = client
            // Booleans go in as booleans and every other value as a String, so a value of any
            // other type would fail the cast.
            msg.data = Bundle().apply { keys.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v as String) } }
            messenger.send(msg)
            // Runs the main looper so the message and any reply are handled before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }

        send(MSG_REGISTER_CLIENT)
        // No page id marks the whole issue.
        send(MSG_FAVORITE_ADDED, KEY_FAVORITE_ID to issue)
        // A page id makes it a page bookmark, kept apart from the issue favourite.
        send(MSG_FAVORITE_ADDED, KEY_FAVORITE_ID to issue, KEY_PAGE_ID to "v7")
        assertTrue(service.isFav("123").toBlocking().single())
        // "23" is only a suffix of "123", and it does not match.
        assertFalse(service.isFav("23").toBlocking().single())
        assertTrue(service.isFavorite(issue, "v7"))

        // Removing by issue path drops only the issue-level favourite; the v7 bookmark stays.
        send(MSG_FAVORITE_REMOVED, KEY_ISSUE_PATH to issue)
        assertFalse(service.isFav("123").toBlocking().single())
        assertTrue(service.isFavorite(issue, "v7"))

        // KEY_NOTIFY false removes the issue's bookmarks without telling clients, so nothing is
        // heard for it.
        send(MSG_REMOVE_ISSUE_FAVORITES, KEY_FAVORITE_ID to issue, KEY_NOTIFY to false)
        assertFalse(service.isFavorite(issue, "v7"))

        send(MSG_UNREGISTER_CLIENT)
        // Sent after unregistering, so the client should not hear it.
        send(MSG_FAVORITE_ADDED, KEY_FAVORITE_ID to issue)
        // The removal is reported with the path under KEY_FAVORITE_ID, although it was sent under
        // KEY_ISSUE_PATH.
        assertEquals(listOf("$MSG_FAVORITE_ADDED $issue null", "$MSG_FAVORITE_ADDED $issue v7",
                "$MSG_FAVORITE_REMOVED $issue null"), heard)
    }
}
