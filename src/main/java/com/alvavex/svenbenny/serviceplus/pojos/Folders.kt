/*
 * Models the library's folder tree: a folder lists its issues by id and nests further folders to
 * any depth through sub_folders.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import java.io.Serializable

/**
 * The library's folders as the backend sends them; each folder holds issues and further folders.
 */
open class Folders {
    var foldersData: List<SubFolders>? = null

    /**
     * Because it extends Folders, each subfolder also inherits a foldersData; the data-class
     * equals and hashCode compare only the four constructor properties.
     */
    data class SubFolders(
            var id: Long = 0,
            var name: String? = null,
            var issue_ids: List<Long>? = null,
            var sub_folders: List<SubFolders>? = null) : Folders(), Serializable
}
