package com.alvavex.svenbenny.whitelabelapplication.events

/** Asks for an issue archive to be unpacked; a null destination means its default one. */
class DecompressIssueEvent(val mMIBFilePath: String, val mDestinationDirectory: String?)
