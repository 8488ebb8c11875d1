/*
 * One banner of the library screen; BannerPagerAdapter hands image to the image loader, and it is
 * empty, not null, until set.
 */
package com.alvavex.svenbenny.serviceplus.pojos

class Banner {
    var image: String = ""
}
