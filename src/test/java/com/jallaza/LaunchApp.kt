/*
 * Runs the app's start under Robolectric with no assertions: the launcher activity comes from the
 * manifest's launch intent, and what its WebView loaded is printed rather than checked.
 */
package com.jallaza

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's part of the start (stubs/run): opens the app from its launcher entry and shows what the main view loaded. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Null when the manifest has no launcher entry; the !! then fails the run.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // The launched layout must contain mainWebView, or the shadow lookup fails.
        println("Main view loaded: " + shadowOf(activity.findViewById<WebView>(R.id.mainWebView)).lastLoadedUrl)
    }
}
