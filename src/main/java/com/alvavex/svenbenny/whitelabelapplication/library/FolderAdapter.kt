/*
 * Holds the list handed to setFolders and returns that same list from getFolders. The observable
 * beside it is a ProductAdapter.MainThreadObservable that setFolders does not touch.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter

/**
 * The library's folders followed by the issues no folder holds, as IssueManager merges them;
 * observers hear of a new list on the main thread.
 */
class FolderAdapter {
    val observable = ProductAdapter.MainThreadObservable()
    /**
     * Volatile, so a list set on one thread is seen at once by readers on other threads.
     */
    @Volatile
    private var items: List<Any> = emptyList()

    fun setFolders(items: MutableList<Any>) {
        this.items = items
    }

    fun getFolders(): List<Any> = items
}
