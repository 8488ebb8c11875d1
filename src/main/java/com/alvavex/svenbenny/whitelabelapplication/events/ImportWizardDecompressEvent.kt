package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.mibkit.events.DecompressEvent

/** A DecompressEvent of an issue the import wizard brings in; IssueManager adds it to the library when done. */
class ImportWizardDecompressEvent : DecompressEvent()
