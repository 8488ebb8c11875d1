/*
 * Event data carrying an issue path plus an optional link and start positions for the reader.
 */
package com.alvavex.svenbenny.applib.events

/** Asks the reader to open an issue directory, optionally at a vertical and block. */
class LoadNewMIBEvent {
    var mMIBPath: String? = null
    var mUrl: String? = null
    var mStartVerticalId: String? = null
    var mStartBlockId: String? = null
}
