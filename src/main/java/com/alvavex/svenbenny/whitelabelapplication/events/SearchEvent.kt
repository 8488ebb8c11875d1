package com.alvavex.svenbenny.whitelabelapplication.events

/** The library's search was opened (true) or closed. */
class SearchEvent(val searchIsOpen: Boolean)
