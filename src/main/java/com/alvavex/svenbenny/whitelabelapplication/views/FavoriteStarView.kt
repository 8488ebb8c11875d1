package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

/** The star a tile checks to mark its issue. */
class FavoriteStarView(context: Context, attrs: AttributeSet?) : CheckBox(context, attrs)
