// Stand-in for the retired kotlin-android-extensions plugin: the views of layout activity_web_view.
package kotlinx.android.synthetic.main.activity_web_view

import android.app.Activity
import android.webkit.WebView
import com.jallaza.R

/**
 * Throws when the view is absent and looks it up on every call; the plugin gives null and caches
 * the view.
 */
val Activity.mainWebView: WebView get() = findViewById<WebView>(R.id.mainWebView)!!
