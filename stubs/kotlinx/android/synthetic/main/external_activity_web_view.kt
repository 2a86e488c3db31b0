// Stand-in for the retired kotlin-android-extensions plugin: the views of layout external_activity_web_view.
package kotlinx.android.synthetic.main.external_activity_web_view

import android.app.Activity
import android.webkit.WebView
import android.widget.Toolbar
import com.jallaza.R

/**
 * Throws when the view is absent and searches again on every call, unlike the plugin's cached
 * lookup, which gives null.
 */
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.mainWebView: WebView get() = findViewById<WebView>(R.id.mainWebView)!!
