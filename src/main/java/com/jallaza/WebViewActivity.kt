/*
 * Base activity for both web views, holding their shared link routing and origin check: deep links
 * map onto the site, site links belong to the main view, partner-list links to the external view,
 * and the rest go to the system.
 */
package com.jallaza

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.jallaza.util.EndpointHelper

open class WebViewActivity : ComponentActivity() {

    /**
     * Routes a link from the "main" or "external" view. The same URL back lets that view load it,
     * another URL is loaded instead, and null means the link went elsewhere and nothing is loaded.
     */
    fun handleRequest(url: String, source: String): String? {
        val uri = Uri.parse(url)
        if (uri.scheme == "comexamplecampus") {
            return EndpointHelper.siteUrl.trimEnd('/') + "/" + url.substringAfter("://").trimStart('/')
        }
        // Hosts match case-insensitively. Any view other than main hands the link to a new main
        // view and finishes itself.
        if (uri.host != null && uri.host.equals(Uri.parse(EndpointHelper.siteUrl).host, ignoreCase = true)) {
            if (source == "main") return url
            startActivity(Intent(this, MainWebViewActivity::class.java).putExtra("link", url))
            finish()
            return null
        }
        if (EndpointHelper.externalUrlList.any { url.startsWith(it) }) {
            if (source == "external") return url
            startActivity(Intent(this, ExternalWebViewActivity::class.java).putExtra("link", url))
            return null
        }
        if ((uri.scheme == "http" || uri.scheme == "https") && source == "external") return url
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        return null
    }

    /** True when the page origin has the same scheme, host and port as the given address. */
    fun isSameOrigin(origin: Uri?, address: Uri): Boolean {
        // An origin with no host never matches. Ports compare as parsed, so an absent port (-1)
        // differs from an explicit one.
        val host = origin?.host ?: return false
        return origin.scheme.equals(address.scheme, ignoreCase = true)
                && host.equals(address.host, ignoreCase = true)
                && origin.port == address.port
    }
}
