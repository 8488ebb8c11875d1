package com.alvavex.svenbenny.whitelabelapplication.feed

/**
 * One item of an RSS feed.
 */
class RssFeedModel(val title: String?, val description: String?, val link: String?, val imageUrl: String?)
