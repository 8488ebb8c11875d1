/*
 * Draws the account screen for the current state and redraws it after each sign-in or sign-out.
 * The state is read from the fulfillment service's session token: no token means signed out, which
 * shows the user and password fields. A click signs in or clears UserSession, copies its token to
 * the service, asks the service to refresh, then redraws by calling bind again.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.alvavex.svenbenny.applib.session.UserSession
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.amilink.starter2016.R
import signin.SignInService

/**
 * The My Account section: signs the reader in to the publisher's account, or out. The session's
 * token goes with every backend request, so the library is reloaded for the new user. A reloaded
 * config drops UserSession but not the token, which then names the user.
 */
class MyAccountFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_account, container, false)
        bind(view)
        return view
    }

    private fun bind(view: View) {
        val user = view.findViewById<EditText>(R.id.my_account_user)
        val password = view.findViewById<EditText>(R.id.my_account_password)
        val button = view.findViewById<Button>(R.id.my_account_button)
        val service = FulfillmentService.getInstance()
        // The token is read once per bind, so the click listener acts on the state being shown,
        // and bind must run again after every change.
        val token = service?.sessionToken
        // When signed in, the status names the UserSession user, or the token itself when there is
        // no session object.
        view.findViewById<TextView>(R.id.my_account_status).text = if (token == null) getString(R.string.my_account_signed_out)
                else getString(R.string.my_account_signed_in, UserSession.current?.user ?: token)
        user.visibility = if (token == null) View.VISIBLE else View.GONE
        password.visibility = user.visibility
        button.setText(if (token == null) R.string.my_account_sign_in else R.string.my_account_sign_out)
        button.setOnClickListener {
            if (token == null) {
                val name = user.text.toString().trim()
                val newToken = SignInService.signIn(name, password.text.toString())
                // A failed sign-in, or no running service, keeps the old state and only shows a
                // toast.
                if (newToken == null || service == null) {
                    Toast.makeText(activity, R.string.my_account_sign_in_failed, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                UserSession.current = UserSession(name, newToken)
            } else {
                UserSession.current = null
            }
            // A sign-out reaches this line with UserSession cleared, so the service's token
            // becomes null.
            service!!.sessionToken = UserSession.current?.token
            service.refresh()
            bind(view)
        }
    }
}
