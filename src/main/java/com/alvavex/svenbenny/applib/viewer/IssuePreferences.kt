package com.alvavex.svenbenny.applib.viewer

/**
 * A screen that shows an issue. Its preferences file keeps the issue last opened, under the key
 * "issue" (its directory); IssueManager forgets it when that issue's files are deleted.
 */
interface IssuePreferences {
    companion object {
        fun prefsName(): String = "IssuePreferences"
    }
}
