/*
 * Sets up the application process. It installs MultiDex when the base context is attached. In
 * onCreate it records a static instance, registers the shared activity lifecycle callbacks and
 * initialises the image loader with default settings. It enables Localytics only when the brand
 * boolean resource is true.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import com.amilink.starter2016.R
import com.localytics.android.Localytics
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.alvavex.svenbenny.applib.lifecycle.ActivityLifecycleHolder

class WhiteLabelApplication : MultiDexApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // This is set first in onCreate. Before that, getInstance throws
        // UninitializedPropertyAccessException.
        instance = this

        registerActivityLifecycleCallbacks(ActivityLifecycleHolder.getActivityCallbacks())
        // The image loader is initialised once per process with default configuration, so every
        // later use shares it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))

        if (resources.getBoolean(R.bool.brand_localytics_key_enabled)) { // Enable Localytics
            Localytics.autoIntegrate(this)
        }
    }

    companion object {
        private lateinit var instance: WhiteLabelApplication

        fun getInstance(): WhiteLabelApplication {
            return instance
        }
    }
}
