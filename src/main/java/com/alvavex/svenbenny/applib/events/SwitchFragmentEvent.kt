package com.alvavex.svenbenny.applib.events

/** Asks the activity to open the section with this title. */
class SwitchFragmentEvent(val fragment: String)
