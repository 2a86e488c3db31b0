/*
 * Robolectric tests for the main view, which loads the site from the fetched settings. Each test
 * starts it through AppTest with freshly served settings, then acts as the page would (clicks,
 * JSON console messages, camera requests, key presses) or as the system would (permission answers,
 * download broadcasts, new intents, pause, resume and recreation). Assertions read what the
 * ShadowWebView recorded, mostly the last loaded URL or evaluated script, and the intents the
 * activity started.
 */
package com.jallaza

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/** Robolectric's download cursor has no media type column: the phone's part that gives the file's type. */
@Implements(DownloadManager::class)
class TypedDownloadManager : ShadowDownloadManager() {
    /**
     * Every download reports a PDF type, which downloadOpen then puts on its view intent.
     */
    @Implementation
    fun getMimeTypeForDownloadedFile(id: Long) = "application/pdf"
}

@RunWith(RobolectricTestRunner::class)
class MainWebViewActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The page's message is JSON with url, data, type and version; values go in unescaped, so
     * tests pass plain strings.
     */
    private fun Activity.message(type: String, url: String = "", data: String = "") =
        console("""{"url":"$url","data":"$data","type":"$type","version":1}""")

    @Test
    fun startFetchesSettingsAndLoadsSiteOrLink() {
        val main = startMain().get()
        // With no link extra, the site from the settings loads.
        assertEquals(SITE, main.webView.lastLoadedUrl)
        // File URLs must not reach other files or origins.
        assertFalse("file pages reach no other files or origins", main.page.settings.allowFileAccessFromFileURLs || main.page.settings.allowUniversalAccessFromFileURLs)
        assertEquals("/partners/examplecollege.json", server.takeRequest().path)
        val link = "${SITE}courses/1"
        // A link extra replaces the site as the first page.
        assertEquals(link, startMain(Intent().putExtra("link", link)).get().webView.lastLoadedUrl)
    }

    @Test
    fun linksAreRouted() {
        val main = startMain().get()
        // False: site links load in the main view itself.
        assertFalse("a site link loads in the main view", main.click("${SITE}news"))
        assertTrue(main.click("${PARTNER}page"))
        val external = shadowOf(main).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, external.component!!.className)
        assertEquals("${PARTNER}page", external.getStringExtra("link"))
        assertTrue(main.click("tel:123"))
        // Compared via toUri because Intent has no value equality.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")).toUri(0), shadowOf(main).nextStartedActivity.toUri(0))
    }

    @Test
    fun deepLinkLoadsSitePage() {
        val controller = startMain()
        // newIntent hands the deep link to the running view, which maps it onto the site.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("comexamplecampus://auth/done?code=1")))
        assertEquals("${SITE}auth/done?code=1", controller.get().webView.lastLoadedUrl)
    }

    @Test
    fun pageStartGetsBridge() {
        // A token stored earlier reaches the bridge at page start even when no new token arrives.
        prefs.edit().putString("push_token", "stored").commit()
        val main = startMain().get()
        main.pageStarted()
        val script = main.webView.lastEvaluatedJavascript
        // The bridge script names the deep-link scheme and the package, points appMessage at the
        // bridge's sendMessage and ends with the stored token in double quotes.
        assertTrue(script.startsWith("window.campusDevice"))
        assertTrue(script.contains("return \"comexamplecampus\"") && script.contains("return \"com.example.campus\""))
        assertTrue(script.endsWith("window.appMessage = window.campusDevice.sendMessage\nwindow.fcmToken = \"stored\""))
    }

    @Test
    fun newPushTokenReachesPage() {
        val main = startMain().get()
        // A later token comes through the service's LiveData; idling the main looper delivers it,
        // and the view sets it in the page in single quotes.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.fcmToken = 'token-1';", main.webView.lastEvaluatedJavascript)
        assertEquals("token-1", prefs.getString("push_token", ""))
        // A token also triggers the notification permission request; its answer, even a denial,
        // sets the is_notification_permission_requested flag.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions)
        main.onRequestPermissionsResult(3, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        assertTrue(prefs.getBoolean("is_notification_permission_requested", false))
        // The next page start injects the new token, now stored in preferences.
        main.pageStarted()
        assertTrue(main.webView.lastEvaluatedJavascript.endsWith("window.fcmToken = \"token-1\""))
    }

    @Test
    fun shareMessageStartsChooser() {
        val main = startMain().get()
        // Share runs in a background task, hence the polling for the chooser.
        main.message("share", "${SITE}news/1")
        val chooser = main.awaitStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${SITE}news/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @Config(shadows = [TypedDownloadManager::class])
    fun downloadMessages() {
        val controller = startMain()
        val main = controller.get()
        val file = "${SITE}files/report.pdf"
        // Without the storage permission the download fails at once with key -1, and the
        // permission is requested.
        main.message("download", file)
        assertEquals("window.deviceMessage('downloadFailed', { key: '-1', filename: 'report.pdf' })", main.webView.lastEvaluatedJavascript)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(main).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val manager = main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Takes the id from the last script, e.g. "{ key: '7', ...}" gives 7.
        fun lastKey() = main.webView.lastEvaluatedJavascript.substringAfter("key: '").substringBefore("'")
        // Sets the shadow request's status, broadcasts completion for that id, and idles so the
        // activity's receiver reports it to the page.
        fun finish(id: String, status: Int) {
            shadowOf(shadowOf(manager).getRequest(id.toLong())).status = status
            main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id.toLong()))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A repeated message for the same file enqueues no second request.
        main.message("download", file)
        main.message("download", file)
        assertEquals(1, shadowOf(manager).requestCount)
        val id = lastKey()
        assertEquals("window.deviceMessage('downloadBegin', { key: '$id', filename: 'report.pdf' })", main.webView.lastEvaluatedJavascript)

        finish(id, DownloadManager.STATUS_SUCCESSFUL)
        // startsWith, since the complete message has more fields after the filename.
        assertTrue(main.webView.lastEvaluatedJavascript.startsWith("window.deviceMessage('downloadComplete', { key: '$id', filename: 'report.pdf'"))

        main.message("download", "${SITE}files/slides.pdf")
        val failed = lastKey()
        finish(failed, DownloadManager.STATUS_FAILED)
        assertEquals("window.deviceMessage('downloadFailed', { key: '$failed', filename: 'slides.pdf' })", main.webView.lastEvaluatedJavascript)

        // downloadOpen takes the id in data and views that download's content URI with the type
        // the manager gives.
        main.message("downloadOpen", data = id)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://downloads/all_downloads/$id", open.data.toString())
        assertEquals("application/pdf", open.type)
        main.message("downloadCancel", data = id)
        assertEquals(1, shadowOf(manager).requestCount)

        // A download begun before recreation is still reported, to the new activity.
        main.message("download", "${SITE}files/notes.pdf")
        val lost = lastKey()
        val recreated = controller.recreate().get()
        finish(lost, DownloadManager.STATUS_FAILED)
        assertEquals("window.deviceMessage('downloadFailed', { key: '$lost', filename: 'notes.pdf' })", recreated.webView.lastEvaluatedJavascript)
    }

    @Test
    fun qrScannerAsksCameraThenOpensExternalView() {
        val main = startMain().get()
        // The scanner asks for the camera first and opens nothing until the answer comes.
        main.message("qrscanner", "${PARTNER}scan")
        assertArrayEquals(arrayOf(CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(main).nextStartedActivity)
        // Request code 1 carries the camera answer; a grant opens the scan link in the external
        // view.
        main.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val external = shadowOf(main).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, external.component!!.className)
        assertEquals("${PARTNER}scan", external.getStringExtra("link"))
    }

    @Test
    fun authOpensCustomTabAndOtherMessagesAreIgnored() {
        val main = startMain().get()
        main.message("auth", "https://login.test/sso")
        val tab = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse("https://login.test/sso"), tab.data)
        // This extra is what marks a Custom Tabs intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // Non-JSON console text and unknown message types start nothing.
        main.console("undefined")
        main.console("plain text")
        main.message("unknown", "${SITE}x")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun fileChooserHandsPickedFileToPage() {
        val main = startMain().get()
        var picked: Array<Uri>? = null
        main.webView.webChromeClient.onShowFileChooser(null, ValueCallback { picked = it }, null)
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        // Any file type may be picked.
        assertEquals("*/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), picked)
        main.webView.webChromeClient.onShowFileChooser(null, ValueCallback { picked = it }, null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull("nothing picked: the page gets null", picked)
    }

    @Test
    fun pagePermissionsOnlyForSiteOrigin() {
        // The same host on another port is another origin, so only the site's own origin gets the
        // camera.
        assertEquals(listOf("granted", "denied"), startMain().get().permissionAnswers("https://campus.test", "https://campus.test:8443"))
    }

    @Test
    fun storagePermissionAskedAtFirstStartOnly() {
        // With notifications granted, storage is the only request at the first start; the second
        // start asks nothing.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(startMain().get()).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(startMain().get()).lastRequestedPermission)
    }

    @Test
    fun backGoesBackOrFinishes() {
        val main = startMain().get()
        main.webView.pushEntryToHistory(SITE)
        main.webView.pushEntryToHistory("${SITE}news")
        assertTrue(main.key(KeyEvent.KEYCODE_BACK))
        assertEquals(1, main.webView.goBackInvocations)
        assertFalse(main.isFinishing)
        assertFalse("other keys reach the page", main.key(KeyEvent.KEYCODE_A))
        val blankBefore = startMain().get()
        blankBefore.webView.pushEntryToHistory("about:blank")
        blankBefore.webView.pushEntryToHistory(SITE)
        // When the previous entry is about:blank, back closes the view.
        blankBefore.onBackPressed()
        assertTrue("closes when the page before is about:blank", blankBefore.isFinishing)
        val fresh = startMain().get()
        // With no history, back closes the view too.
        fresh.onBackPressed()
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun resumeAfterFiveMinutesReloads() {
        val controller = startMain()
        val page = controller.get().webView
        // A short pause does not reload.
        controller.pause().resume()
        assertEquals(0, page.reloadInvocations)
        controller.pause()
        // the pause moved five minutes and a second back, with no real wait
        MainWebViewActivity::class.java.getDeclaredField("lastFocus").apply { isAccessible = true }
            .setInt(controller.get(), (System.currentTimeMillis() / 1000 - 301).toInt())
        // lastFocus holds epoch seconds; 301 seconds back is past five minutes, so resume reloads
        // once.
        controller.resume()
        assertEquals(1, page.reloadInvocations)
    }
}
