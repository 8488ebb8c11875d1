/*
 * Holds the backend's app settings as mutable properties with defaults, so a JSON mapper can
 * create it empty and then set each key it finds. Booleans and Ints keep false and 0 for keys the
 * mapper leaves out, and the other fields stay null.
 */
package com.alvavex.svenbenny.serviceplus.pojos

/**
 * The app's configuration as the backend sends it; each field is read under its JSON key.
 */
class AppConfig {
    var isFolderSectionEnabled: Boolean = false
    var isRssFeedEnabled: Boolean = false
    var rssFeedUrl: String? = null
    var isLogoutEnabled: Boolean = false
    var logoutType: Int = 0
    /**
     * One entry per live window; null, not empty, when none were set.
     */
    var liveWindowData: List<LiveWindow>? = null
    var localyticsKey: String? = null
    var localyticsSenderId: String? = null
    var localyticsPushEnabled: Boolean = false
    var omnitureKey: String? = null
    var omnitureTrackingServer: String? = null
    var isOmnitureOfflineReportingEnabled: Boolean = false
    var flurryKey: String? = null
    var googleAnalyticsKey: String? = null
    var inclusive_issue_id: Int = 0
    var subscriptionApiState: String? = null
    var test_device: Boolean = false
    var isSharingEnabled: Boolean = false
    var progressive_download: Boolean = false
    /**
     * The templates for issue, subscription and folder images, in the form ImageUrlBuilder.build
     * fills with "{id}" and "{size}"; each is null when the config has none.
     */
    var issue_image_url_template: String? = null
    var subscription_image_url_template: String? = null
    var folder_image_url_template: String? = null
    var adMarvelPartnerId: String? = null
    var adMarvelTabBannerSiteId: String? = null
    var adMarvelSmartPhoneBannerSiteId: String? = null

    /**
     * The nested entries of liveWindowData; each field stays null unless it is set.
     */
    class LiveWindow {
        var name: String? = null
        var live_url: String? = null
        var tag_name: String? = null
    }
}
