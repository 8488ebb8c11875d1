/*
 * Extends the support drawer toggle so the toolbar background follows the drawer: black while it
 * is open, and the passed drawable once it closes. The passed drawable is the activity's shared
 * actionBarDrawable, so colour changes made to it in the meantime show when the drawer closes.
 */
package com.alvavex.svenbenny.applib

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.View

/**
 * The toolbar's drawer button. While the drawer is open the toolbar is black; closed, it gets its
 * own background back.
 */
open class DrawerToggle(activity: Activity, drawerLayout: DrawerLayout, private val toolbar: Toolbar,
                        openDrawerContentDescRes: Int, closeDrawerContentDescRes: Int, private val background: ColorDrawable) :
        ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes) {

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        // A new black drawable is made on every open, leaving the shared one untouched.
        toolbar.background = ColorDrawable(Color.BLACK)
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        toolbar.background = background
    }
}
