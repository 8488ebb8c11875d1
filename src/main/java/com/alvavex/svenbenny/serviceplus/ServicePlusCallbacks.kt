/*
 * Declares callback interfaces, all nested in one class, through which results are handed back to
 * callers. The typealiases let other code name five of them without the outer class prefix. The
 * issue, subscription and boolean callbacks each pair a result method with onFailure. The library,
 * folders and app-config callbacks report failure only by receiving null.
 */
package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

/**
 * Each alias points at the nested interface of the same name, so the two names are
 * interchangeable.
 */
typealias AppConfigCallback = ServicePlusCallbacks.AppConfigCallback
typealias FoldersCallback = ServicePlusCallbacks.FoldersCallback
typealias IssuesCallback = ServicePlusCallbacks.IssuesCallback
typealias LibraryCallback = ServicePlusCallbacks.LibraryCallback
typealias SubscriptionsCallback = ServicePlusCallbacks.SubscriptionsCallback

@Deprecated("")
class ServicePlusCallbacks {
    @Deprecated("")
    interface RefreshCallback {
        fun onStart()
        fun onFinish()
    }

    @Deprecated("")
    interface LoadCallback {
        fun onStart()
        fun onFinish()
    }

    @Deprecated("")
    interface IssuesCallback {
        fun onIssues(issues: List<ServicePlusIssue>)
        fun onFailure()
    }

    @Deprecated("")
    interface SubscriptionsCallback {
        fun onSubscriptions(subscriptions: List<ServicePlusSubscription>)
        fun onFailure()
    }

    @Deprecated("")
    interface BooleanCallback {
        fun onResult(success: Boolean)
        fun onFailure()
    }

    /**
     * Has no members and is the only interface here without a deprecation mark.
     */
    interface ServicePlusListener {
    }

    @Deprecated("")
    interface LibraryCallback {
        fun onLibrary(library: Library?)
    }

    @Deprecated("")
    interface FoldersCallback {
        fun onFolders(folders: Folders?)
    }

    @Deprecated("")
    interface CheckAccessCallback {
        /**
         * Unlike the other single-method callbacks, this one takes a non-null value.
         */
        fun onCheckAccess(checkAccess: CheckAccess)
    }

    @Deprecated("")
    interface AppConfigCallback {
        fun onAppConfig(appConfig: AppConfig?)
    }
}
