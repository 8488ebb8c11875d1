/*
 * Once start is called, deletes the directory and its contents with FileUtils.deleteQuietly and
 * swallows any failure.
 */
package com.alvavex.svenbenny.whitelabelapplication

import org.apache.commons.io.FileUtils
import java.io.File

/**
 * Deletes a directory with all it holds, off the calling thread.
 */
class FileDeleteThread(private val dir: File) : Thread() {
    override fun run() {
        FileUtils.deleteQuietly(dir)
    }
}
