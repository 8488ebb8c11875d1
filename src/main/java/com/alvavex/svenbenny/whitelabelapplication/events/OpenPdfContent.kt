package com.alvavex.svenbenny.whitelabelapplication.events

/** Asks the activity to show a PDF issue in the section named by fragment. */
class OpenPdfContent(val fragment: String, val pdfPath: String, val pdfName: String, val pagePosition: Int)
