/*
 * A stateless FileFilter that passes directories only: "42" is accepted, while "42_temp" and plain
 * files are not.
 */
package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

/**
 * Accepts the issue directories in the issues directory, leaving out the "<id>_temp" directories
 * that re-downloads are written to.
 */
object IssueDirectoryFilter : FileFilter {
    override fun accept(file: File) = file.isDirectory && !file.name.endsWith("_temp")
}
