package com.alvavex.svenbenny.whitelabelapplication.events

/** Asks the activity to offer the subscriptions. */
class SubscriptionPopupEvent
