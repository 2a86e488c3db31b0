/*
 * Shared Robolectric helpers that act as a page or as the system against an activity's
 * ShadowWebView, driving its recorded WebViewClient and WebChromeClient directly. AppTest ties
 * each test to a MockWebServer: serve queues settings responses and marks the stored settings as
 * stale, so the next settings fetch, such as the one made while startMain's activity starts, hits
 * the mock server. Tests that open two activities queue one settings response per start.
 */
package com.jallaza

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.jallaza.util.EndpointHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * The trailing slashes matter: settings appends "api/" to the site, and tests build links by plain
 * concatenation such as "${SITE}news".
 */
const val SITE = "https://campus.test/"
const val PARTNER = "https://partner.test/"

/**
 * One settings body whose only external URL prefix is the partner; the site and the cookie flag
 * vary per test.
 */
fun settings(site: String = SITE, cookies: Boolean = true) = MockResponse().setBody(
    """{"api":"${site}api/","site":"$site","csrf_token_name":"csrf","external_urls":["$PARTNER"],"enable_3rd_party_cookies":$cookies}"""
)

/**
 * The same preferences file the push service writes its token to.
 */
val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("jallaza", Context.MODE_PRIVATE)!!

/**
 * Both activity layouts give their WebView the id mainWebView. The shadow records loads, scripts,
 * history and the clients the activity set.
 */
val Activity.page: WebView get() = findViewById<WebView>(R.id.mainWebView)!!
val Activity.webView: ShadowWebView get() = shadowOf(page)

/**
 * Returns the client's answer: true means the activity handled the link itself and the WebView
 * loads nothing.
 */
fun Activity.click(url: String) = webView.webViewClient.shouldOverrideUrlLoading(page, request(url))

/**
 * Fires the page-start callback for the site URL; the tests read the script the activity evaluates
 * at that point.
 */
fun Activity.pageStarted() = webView.webViewClient.onPageStarted(page, SITE, null)

/**
 * A main-frame GET with a gesture. The headers map is kept by reference, so a test can read any
 * header the client adds to it.
 */
fun request(url: String, headers: MutableMap<String, String> = HashMap()) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

/**
 * Records the client's grant or deny in answer. It always asks for the camera only.
 */
class PagePermission(private val origin: String) : PermissionRequest() {
    var answer = "none"
    override fun getOrigin(): Uri = Uri.parse(origin)
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<out String>?) { answer = "granted" }
    override fun deny() { answer = "denied" }
}

/** A key pressed in the page: the WebView's engine hands it to the key listener that the view set. */
fun Activity.key(code: Int): Boolean {
    // Reflection reads View's private listener fields, since View has no getter for its
    // OnKeyListener. The cast fails if the view set no listener.
    val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(page)
    val listener = info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info)
    return (listener as View.OnKeyListener).onKey(page, code, KeyEvent(KeyEvent.ACTION_DOWN, code))
}

/** The page asks for the camera from each origin in turn: the view's answers. */
fun Activity.permissionAnswers(vararg origins: String) =
    origins.map { PagePermission(it).also(webView.webChromeClient::onPermissionRequest).answer }

/**
 * Delivers text as a console log line from the page; the main view reads its JSON messages from
 * here.
 */
fun Activity.console(json: String) =
    webView.webChromeClient.onConsoleMessage(ConsoleMessage(json, "", 1, ConsoleMessage.MessageLevel.LOG))

/** Waits for an activity that a background task starts, idling the main looper meanwhile. */
fun Activity.awaitStarted(): Intent {
    // At most 100 rounds of 50 ms, about five seconds. Each round first runs whatever the
    // background task posted to the main looper.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(this).nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("no activity started")
}

/** Each test starts as a fresh app: the partner settings are served on 127.0.0.1 and not yet fetched. */
abstract class AppTest {
    /**
     * JUnit starts the mock server before each test and shuts it down after.
     */
    @get:Rule
    val server = MockWebServer()

    fun <T : Any> serve(vararg answers: MockResponse, then: () -> T): T {
        answers.forEach(server::enqueue)
        // Sends the settings fetch to the mock server; the request path then lies under
        // /partners/.
        System.setProperty("settings.url", server.url("/partners/").toString())
        // A zero stamp makes the settings due, so the next update fetches instead of skipping as
        // it would within five minutes.
        EndpointHelper.lastUpdated = 0
        return then()
    }

    fun startMain(intent: Intent? = null): ActivityController<MainWebViewActivity> =
        serve(settings()) {
            Robolectric.buildActivity(MainWebViewActivity::class.java, intent).setup()
                .also { shadowOf(it.get()).clearNextStartedActivities() } // the storage permission asked at start
        }

    /** Opens the external view as the app does: a link on the partner list clicked in the main view. */
    fun startExternal(link: String): ExternalWebViewActivity {
        // The main view's click records an intent for the external view instead of starting it;
        // that intent then builds the activity, link extra included.
        val main = startMain().get()
        main.click(link)
        return Robolectric.buildActivity(ExternalWebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }
}
