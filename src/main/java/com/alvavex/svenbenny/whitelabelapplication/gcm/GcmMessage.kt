package com.alvavex.svenbenny.whitelabelapplication.gcm

import com.google.gson.annotations.SerializedName

class GcmMessage {

    // Here we have the possiblite to add any persitent informations comming from server

    @SerializedName("message")
    var message: String? = null

    @SerializedName("issue")
    private var issue: GcmIssue? = null

    /**
     * -1 when the payload has no "issue" object. An issue lacking "id" keeps the default 0.
     */
    val issueId: Long
        get() = if (issue != null) issue!!.id else -1

    val issueTitle: String?
        get() = if (issue != null) issue!!.title else null

    private class GcmIssue {
        @SerializedName("id")
        internal var id: Long = 0
        @SerializedName("title")
        internal var title: String? = null
    }
}
