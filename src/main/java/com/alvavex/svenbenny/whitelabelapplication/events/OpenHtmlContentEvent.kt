package com.alvavex.svenbenny.whitelabelapplication.events

/** Asks the activity to show an HTML issue in the section named by fragment. */
class OpenHtmlContentEvent(val fragment: String, val contentPath: String)
