/*
 * Robolectric tests for the external view, each opened as the app does, from a partner link
 * clicked in the main view. They cover the toolbar and its copy and share menu, routing of links
 * to the WebView, the system or back to the main view, file uploads, the camera permission, the
 * Referer header, back handling, and sharing a downloaded file through the app's provider.
 */
package com.jallaza

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import java.io.File
import kotlinx.android.synthetic.main.external_activity_web_view.toolbar
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalWebViewActivityTest : AppTest() {
    private val link = "${PARTNER}page"

    @Test
    fun opensLinkWithToolbar() {
        val external = startExternal(link)
        assertEquals(link, external.webView.lastLoadedUrl)
        // The toolbar title is the opened link itself.
        assertEquals(link, external.toolbar.title)
        // The navigation button is found among the toolbar's children by this description and
        // clicked, which finishes the view.
        assertEquals("Back to Jallaza", external.toolbar.navigationContentDescription)
        (0 until external.toolbar.childCount).map { external.toolbar.getChildAt(it) }
            .first { it.contentDescription == "Back to Jallaza" }.performClick()
        assertTrue(external.isFinishing)
        // An empty link is not loaded; the view finishes right after setup.
        val blank = Robolectric.buildActivity(ExternalWebViewActivity::class.java, Intent().putExtra("link", "")).setup().get()
        assertTrue(blank.isFinishing)
    }

    @Test
    fun menuSharesAndCopiesLink() {
        val external = startExternal(link)
        val menu = external.toolbar.menu
        // Copy puts the link on the system clipboard as the first clip item.
        menu.performIdentifierAction(R.id.copy_action, 0)
        val clipboard = external.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        menu.performIdentifierAction(R.id.share_action, 0)
        // Share starts a chooser from a background task, so the test polls for it; the send intent
        // is wrapped inside the chooser.
        val send = external.awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun linksAreRouted() {
        val external = startExternal(link)
        // False means the WebView loads the link itself: partner pages and any other http(s) page
        // stay in this view.
        assertFalse("the partner's links stay here", external.click("${PARTNER}other"))
        assertFalse("other web links stay here", external.click("https://elsewhere.test/"))
        // Non-web schemes leave the app as ACTION_VIEW.
        assertTrue(external.click("tel:123"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(external).nextStartedActivity.action)
        // A site link starts the main view with that link and closes this view.
        assertTrue(external.click("${SITE}news"))
        val main = shadowOf(external).nextStartedActivity
        assertEquals(MainWebViewActivity::class.java.name, main.component!!.className)
        assertEquals("${SITE}news", main.getStringExtra("link"))
        assertTrue(external.isFinishing)
    }

    @Test
    fun uploadsPermissionsAndReferer() {
        val external = startExternal(link)
        var picked: Array<Uri>? = null
        external.webView.webChromeClient.onShowFileChooser(null, ValueCallback { picked = it }, null)
        // The chooser is started for a result; an OK with data reaches the page's callback as a
        // one-element array.
        val chooser = shadowOf(external).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(external).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/2")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/2")), picked)
        // A cancel, or an OK with no data, gives the callback null. picked is reset to an empty
        // array so each round proves the null is new.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            external.webView.webChromeClient.onShowFileChooser(null, ValueCallback { picked = it }, null)
            shadowOf(external).receiveResult(shadowOf(external).nextStartedActivityForResult.intent, result, null)
            assertNull("nothing picked: the page gets null", picked)
            picked = arrayOf()
        }

        // Only the partner's origin, where this view's page is, gets the camera.
        assertEquals(listOf("granted", "denied"), external.permissionAnswers("https://partner.test", "https://elsewhere.test"))

        // The finished page's URL is remembered and set as Referer on later requests the client
        // intercepts.
        external.webView.webViewClient.onPageFinished(external.page, "${PARTNER}finished")
        val headers = HashMap<String, String>()
        external.webView.webViewClient.shouldInterceptRequest(null, request("${PARTNER}img.png", headers))
        assertEquals("${PARTNER}finished", headers["Referer"])
    }

    @Test
    fun backGoesBackOrCloses() {
        val external = startExternal(link)
        // Two entries make goBack possible: back is consumed and goBack runs once.
        external.webView.pushEntryToHistory(link)
        external.webView.pushEntryToHistory("${PARTNER}next")
        assertTrue(external.key(KeyEvent.KEYCODE_BACK))
        assertEquals(1, external.webView.goBackInvocations)
        // Other keys are not consumed and stay with the page.
        assertFalse("other keys reach the page", external.key(KeyEvent.KEYCODE_A))
        assertFalse(external.isFinishing)
        val blankBefore = startExternal(link)
        // With about:blank as the previous entry, back closes the view instead of going back.
        blankBefore.webView.pushEntryToHistory("about:blank")
        blankBefore.webView.pushEntryToHistory(link)
        blankBefore.onBackPressed()
        assertTrue(blankBefore.isFinishing)
    }

    @Test
    fun shareDownloadedFileThroughProvider() {
        val external = startExternal(link)
        // The file is fetched from the mock server with a PDF type and saved under its own name in
        // the app's external files folder.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4"))
        val url = server.url("/files/report.pdf").toString()
        // ShareFromFile runs in the background; its result starts a chooser, so the test waits for
        // it.
        ExternalWebViewActivity.ShareFromFile().execute(external, url, "download")
        val send = external.awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is a content URI with the app's provider authority, not a file path.
        assertEquals("com.jallaza.provider", uri.authority)
        assertEquals("%PDF-1.4", File(external.getExternalFilesDir(null), "report.pdf").readText())
    }
}
