/*
 * Holds static handles for code that has no context of its own. onCreate stores the application
 * context and registers lifecycle callbacks that track the last resumed activity, and
 * activityOrAppContext prefers that activity over the application context. The fields are volatile
 * so that readers on other threads see what the main thread wrote.
 */
package com.dalneto.template

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The application that the manifest names. Android creates it before anything else, so the
 * helpers that the Qt side calls can always reach a context.
 */
class TemplateAppContext : Application() {

    companion object {
        @Volatile private var app: Context? = null
        /**
         * Held weakly so this static field never keeps an activity alive; a cleared reference
         * reads as null, and the application context is used instead.
         */
        @Volatile private var resumed: WeakReference<Activity>? = null

        /** The application context, or null before the application is created. */
        @JvmStatic
        fun get(): Context? = app

        /** The activity now resumed, else the application context. */
        @JvmStatic
        fun activityOrAppContext(): Context? = resumed?.get() ?: app
    }

    override fun onCreate() {
        super.onCreate()
        app = applicationContext
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Clears the record only for the activity it names, so a late pause from another
                // activity cannot wipe a record that is newer.
                if (resumed?.get() === activity) resumed = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
