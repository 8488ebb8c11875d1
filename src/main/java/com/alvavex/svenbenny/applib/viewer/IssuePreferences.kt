package com.alvavex.svenbenny.applib.viewer

import com.alvavex.svenbenny.applib.fragments.ContentFragment

/** Now Reading, as the viewers and the activity name it for its issue and its preferences. */
typealias IssuePreferences = ContentFragment
