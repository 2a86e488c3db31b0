/*
 * Hosts the site in one WebView and connects page messages to native Android features. onCreate
 * blocks up to 30 seconds while a worker thread loads endpoints. It then sets up cookies, WebView
 * settings and both clients, asks once each for storage and notification permission, and loads
 * either the intent's URL or the site URL. The page sends JSON through console.log. The chrome
 * client decodes it to start downloads, shares, QR scanning, sign-in tabs or file opening, and
 * reports back through window.deviceMessage. The fileDownloads map is shared by the console
 * handler that enqueues downloads and the broadcast receiver that reports and drops them.
 */
package com.jallaza

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.jallaza.util.EndpointHelper

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_web_view.*
import kotlinx.serialization.json.Json

class MainWebViewActivity : WebViewActivity() {
    /**
     * Epoch seconds at the last pause. It stays zero until the first pause, so the first resume
     * never triggers a reload.
     */
    private var lastFocus = 0
    /**
     * Held from onShowFileChooser until onActivityResult passes it the picked Uri or null, then
     * cleared so each page request is answered once.
     */
    private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
    /**
     * Set by a qrscanner message and kept across the camera prompt, so onRequestPermissionsResult
     * can still open it after a grant; reset to empty after each launch.
     */
    private var qrScannerUrl: String = ""
    /**
     * The three request codes are distinct so onRequestPermissionsResult can tell the prompts
     * apart.
     */
    private val cameraPermissionRequest = 1
    private val filePermissionRequest = 2
    private val notificationPermissionRequest = 3
    /**
     * Maps DownloadManager ids to the URL path of each download in flight. The path is the
     * duplicate check for new requests and supplies the filename when a download fails.
     */
    private var fileDownloads: HashMap<Long, String> = HashMap()
    /**
     * Registered at the start of onCreate and unregistered in onDestroy, so completions are
     * reported only while the activity exists.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //Fetching the download id received with the broadcast
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                // -1 is used when the extra is absent.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val c = manager.query(query)
                // The page hears about the download only when its row is found; the cursor is
                // closed and the id dropped in every case.
                if (c.moveToFirst()) {
                    val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // Any status other than successful is reported to the page as downloadFailed.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        val uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                        // filename is the last segment of the local file URI, so a file saved as
                        // …/Download/report.pdf is reported as report.pdf. key and filepath both
                        // carry the id, which the page sends back in downloadOpen.
                        mainWebView.evaluateJavascript(
                            "window.deviceMessage('downloadComplete', { key: '$downloadId', filename: '${Uri.parse(uriString).lastPathSegment}', filepath: '$downloadId' })",
                            null
                        )
                    } else {
                        Log.d(TAG, "File Download Failed")
                        // The filename comes from the path stored at enqueue time, or from the
                        // remote URI column when the id is not in the map.
                        mainWebView.evaluateJavascript(
                            "window.deviceMessage('downloadFailed', { key: '$downloadId', filename: '${Uri.parse(fileDownloads[downloadId] ?: c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))).lastPathSegment}' })",
                            null
                        )
                    }
                }
                c.close()
                // Dropping the id lets the same path be downloaded again, because the console
                // handler skips any path still in the map.
                fileDownloads.remove(downloadId)
            }
        }
    }

    /**
     * With camera permission, opens the scanner URL in ExternalWebViewActivity. Without it, only
     * prompts and leaves qrScannerUrl set so the grant handler can finish the launch.
     */
    private fun startQrScanner() {
        if (ContextCompat.checkSelfPermission(
                application,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequest)
        } else {
            val intent = Intent(this, ExternalWebViewActivity::class.java).apply {
                putExtra("link", qrScannerUrl)
            }
            startActivity(intent)
            qrScannerUrl = ""
        }
    }

    /**
     * Opens the URL in a Custom Tab with default styling instead of inside the WebView.
     */
    private fun startOAuth(url: Uri) {
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, url)
    }

    /**
     * A camera grant on the first entry launches the pending scanner URL, while a denial leaves
     * qrScannerUrl as it is. A notification result records that the prompt was shown, whatever the
     * answer, so onCreate and the token observer do not ask again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val sharedPrefs: SharedPreferences = application.getSharedPreferences(
            "jallaza",
            Context.MODE_PRIVATE
        )
        if (requestCode == cameraPermissionRequest
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            Intent(this, ExternalWebViewActivity::class.java).apply {
                putExtra("link", qrScannerUrl)
            }.also {
                startActivity(it)
            }
            qrScannerUrl = ""
        }
        if (requestCode == notificationPermissionRequest) {

            sharedPrefs.edit().putBoolean("is_notification_permission_requested", true).apply()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Counts the latch down once endpoints are usable. After a failed update while siteUrl is
     * still empty, it pauses up to 5 seconds on the same uncounted latch and retries with one
     * fewer attempt. onCreate passes 8, which allows nine updates with eight pauses between them.
     */
    fun loadEndpoints(latch: CountDownLatch, attempts: Int) {
        EndpointHelper.updateEndpoints {
            if (!it && (EndpointHelper.siteUrl == "") && attempts > 0) {
                latch.await(5, TimeUnit.SECONDS)
                loadEndpoints(latch, attempts - 1)
            } else {
                latch.countDown()
            }
        }
    }

    /**
     * The intent's data URI overrides the "link" extra, and an empty link is ignored. It returns
     * true whenever a URI was found, even if handleRequest yields null and nothing loads, so the
     * caller then skips its fallback to siteUrl.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        var uri: Uri? = null
        if (intent != null) {
            val link = intent.getStringExtra("link")
            if (link != null && link != "")
                uri = Uri.parse(link)
        }
        if (intent != null) {
            if (intent.data != null) {
                uri = intent.data
            }
        }
        if (uri != null) {
            handleRequest(uri.toString(), "main")?.let {
                mainWebView.loadUrl(it)
            }
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme)
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        setContentView(R.layout.activity_web_view)
        super.onCreate(savedInstanceState)
        // Remote debugging of web contents is enabled only when the app's flags include
        // FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        // The main thread waits here for loadEndpoints. On a 30-second timeout finish() is called,
        // but onCreate does not return, so the setup below still runs before the activity closes.
        val latch = CountDownLatch(1)
        thread {
            loadEndpoints(latch, 8)
        }
        if (!latch.await(30, TimeUnit.SECONDS)) finish()

        // The file-scheme cookie switch is set before CookieManager.getInstance is used below.
        CookieManager.setAcceptFileSchemeCookies(true)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        // Third-party cookies for this WebView follow the flag loaded with the endpoints.
        CookieManager.getInstance().setAcceptThirdPartyCookies(
            mainWebView,
            EndpointHelper.enable3rdPartyCookies
        )
        // JavaScript, DOM storage and file access are on, while file URLs are blocked from reading
        // other files or cross-origin content.
        mainWebView.settings.run {
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            allowContentAccess = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        mainWebView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        mainWebView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS

        // The listener consumes both down and up events for back by returning true, but acts only
        // on down, so one press calls onBackPressed once.
        mainWebView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        onBackPressed()
                    }
                }
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }
        setWebViewClients()
        // The storage prompt appears at most once per install, because the flag is saved before
        // any answer arrives. The console download path prompts again on its own.
        if (ContextCompat.checkSelfPermission(
                application,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            val sharedPref = application.getSharedPreferences("jallaza", Context.MODE_PRIVATE)
            val isRequestWrite = sharedPref.getBoolean("is_file_permission_requested", false)
            if (!isRequestWrite) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), filePermissionRequest)
                sharedPref.edit().apply {
                    putBoolean("is_file_permission_requested", true)
                    apply()
                }
            }
        }
        val sharedPref = application.getSharedPreferences(
            "jallaza", Context.MODE_PRIVATE)
        // On Android 13 and later, notification permission is requested only once a push token is
        // stored. The flag is written in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (sharedPref.getString("push_token", "") != "") {
                if (!(ContextCompat.checkSelfPermission(
                        application,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                            == PackageManager.PERMISSION_GRANTED)
                ) {
                    val isNotificationRequestPermission = sharedPref.getBoolean("is_notification_permission_requested",
                        false)
                    if (!isNotificationRequestPermission) {
                        requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            notificationPermissionRequest
                        )
                    }

                }
            }
        }
        if (!handleIntent(intent)) {
            mainWebView.loadUrl(EndpointHelper.siteUrl)
        }
        // Runs on each token value from the observer. It injects the token as window.fcmToken, so
        // token abc becomes window.fcmToken = 'abc';, then repeats the notification check, which
        // covers a first launch where no token was stored yet.
        MyFirebaseMessagingService.getPushNotificationToken().observe(this) {
            val fcmToken = String.format("window.fcmToken = '%s';", it)
            mainWebView.evaluateJavascript(fcmToken, {
                Log.d(TAG, it)
            })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!(ContextCompat.checkSelfPermission(
                        application,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                            == PackageManager.PERMISSION_GRANTED)
                ) {
                    val isNotificationRequestPermission = sharedPref.getBoolean("is_notification_permission_requested",
                        false)
                    if (!isNotificationRequestPermission) {
                        requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            notificationPermissionRequest
                        )
                    }

                }
            }

        }
    }

    /**
     * The WebView is reused. The result of handleIntent is ignored, so an intent without a URL
     * leaves the current page in place.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onDownloadComplete)
    }

    private fun setWebViewClients() {
        mainWebView.webChromeClient = object : WebChromeClient() {
            // Offers a chooser over ACTION_GET_CONTENT for any openable type and ignores
            // fileChooserParams. Returning true leaves the stored callback to be answered in
            // onActivityResult, and a second request replaces a pending one.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                uploadMsgCallbackArray = filePathCallback

                val intent = Intent(Intent.ACTION_CHOOSER)
                intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                startActivityForResult(intent, FILE_CHOOSER_CODE)
                return true
            }

            // Every console line is logged. Lines that are not ConsoleMessageData JSON throw while
            // decoding and are silently caught, so ordinary page logging passes through. Each
            // recognised type runs its own branch, and the default result is always returned.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.w(
                    TAG,
                    String.format("Console message fired, logged: %s", consoleMessage!!.message())
                )
                if (consoleMessage.message() == "undefined")
                    return super.onConsoleMessage(consoleMessage)
                try {
                    val messageData =
                        Json.decodeFromString(ConsoleMessageData.serializer(), consoleMessage.message())
                    if (messageData.type == "share") {
                        ShareFromFile().execute(this@MainWebViewActivity, messageData.url, "share")
                    }
                    if (messageData.type == "download") {
                        val uri = Uri.parse(messageData.url)
                        val fileName = uri.lastPathSegment
                        // The URL path is the duplicate key. For example, /files/a.pdf and
                        // /files/a.pdf?v=2 share it, so the second request is ignored while the
                        // first is in flight. A URL without a path throws here and is caught
                        // below.
                        val namePath = uri.path!!

                        // Without storage permission, the code prompts and reports downloadFailed
                        // with key -1 at once, so the page must resend the request after a grant.
                        if (ContextCompat.checkSelfPermission(
                                this@MainWebViewActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            requestPermissions(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                filePermissionRequest
                            )
                            mainWebView.evaluateJavascript(
                                "window.deviceMessage('downloadFailed', { key: '-1', filename: '$fileName' })",
                                null
                            )
                            return super.onConsoleMessage(consoleMessage)
                        }

                        if (fileDownloads.containsValue(namePath)) {
                            return super.onConsoleMessage(consoleMessage)
                        }
                        val request = DownloadManager.Request(uri)
                        // The file lands in the public Downloads folder under the URL's last path
                        // segment.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        // The page is told the enqueue id as key before the id is recorded. The
                        // receiver later reports completion under the same key.
                        val id = manager.enqueue(request)
                        mainWebView.evaluateJavascript(
                            "window.deviceMessage('downloadBegin', { key: '$id', filename: '$fileName' })",
                            null
                        )
                        fileDownloads.put(id, namePath)
                    }
                    // data holds the id as decimal text, and a non-numeric value throws
                    // NumberFormatException, which the catch absorbs. Removing the entry lets the
                    // same path be downloaded again.
                    if (messageData.type == "downloadCancel") {
                        val id: Long = messageData.data.toLong()
                        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

                        manager.remove(id)

                        fileDownloads.remove(id)
                    }
                    // Opens the finished download in whichever app handles its MIME type, granting
                    // that app read access to the content URI.
                    if (messageData.type == "downloadOpen") {
                        val id: Long = messageData.data.toLong()
                        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

                        val uri = manager.getUriForDownloadedFile(id)
                        val mime = manager.getMimeTypeForDownloadedFile(id)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(uri, mime)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                    }
                    if (messageData.type == "qrscanner") {
                        qrScannerUrl = messageData.url
                        startQrScanner()
                    }
                    // Sign-in URLs open in a Custom Tab rather than in the WebView.
                    if (messageData.type == "auth") {
                        val uri = Uri.parse(messageData.url)
                        startOAuth(uri)
                    }
                } catch (e: Exception) {
                } catch (e: NoSuchMethodError) {
                }

                return super.onConsoleMessage(consoleMessage)
            }

            // Falls back to a blank 50 by 50 ARGB bitmap when the platform supplies no poster.
            override fun getDefaultVideoPoster(): Bitmap? {
                return if (super.getDefaultVideoPoster() == null) {
                    Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                } else super.getDefaultVideoPoster()

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grants every resource the page asks for when the page belongs to the site
                if (isSiteOrigin(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            // Compares the request origin with the site URL loaded at startup, using isSameOrigin.
            private fun isSiteOrigin(origin: Uri?): Boolean =
                isSameOrigin(origin, Uri.parse(EndpointHelper.siteUrl))
        }
        mainWebView.webViewClient = object : WebViewClient() {

            // handleRequest may rewrite the URL. An unchanged URL is left to the default handling.
            // A changed one loads its rewrite, or nothing when the rewrite is null, and returning
            // true stops the original load.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val input = request.url.toString()
                val handled = handleRequest(input, "main")
                if (input != handled) {
                    handled?.let {
                        mainWebView.loadUrl(it)
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Injects the window.campusDevice bridge at every page start. Its sendMessage logs
            // only messages with url, type and version, and those logs are what onConsoleMessage
            // decodes. String.format fills the three %s slots in order: scheme, bundle id and
            // stored push token.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val sharedPrefs: SharedPreferences = application.getSharedPreferences(
                    "jallaza",
                    Context.MODE_PRIVATE
                )


                view.evaluateJavascript(
                    String.format(
                        """window.campusDevice = (function(){ 
    return {
        deviceCapabilities: [
            'camera',
            'telephone',
            'inlineCamera',
            'nativeFileUploading',
            'nativeDownload',
            'nativeShare',
            'qrScanner',
            'touch'
        ],
        hasCapability: function(cap) {
            // TODO add permission checking if necessary?
            return this.deviceCapabilities.includes(cap)
        },
        sendMessage: function(message) {
            try {
                if (message.url && message.type && message.version) {
                    console.log(JSON.stringify(message))
                }
            } catch (e) {
                return false
            }
            return true
        },
        getCustomScheme: function() { 
            return "%s"
        },
        getBundleId: function() {
            return "%s"
        },
        getFcmToken: function() {
            return window.fcmToken;
        }
    }
})()
window.appMessage = window.campusDevice.sendMessage
window.fcmToken = "%s"""",
                        "comexamplecampus", "com.example.campus", sharedPrefs.getString("push_token","")
                    ),
                    {
                        Log.d(TAG, it)
                    }
                )
            }
        }
    }

    /**
     * Flushes cookies to storage and records the pause time in seconds.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        lastFocus = (System.currentTimeMillis() / 1000).toInt()
    }

    /**
     * Reloads only after more than 300 seconds away. A pause at 1000 and a resume at 1301 reloads,
     * but a resume at 1300 does not.
     */
    override fun onPostResume() {
        super.onPostResume()
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (lastFocus > 0 && (now - lastFocus) > 300) {
            mainWebView.reload()
        }
    }

    /**
     * canGoBack guarantees the current index is at least 1, so index minus one is valid. Reaching
     * an about:blank entry closes the activity instead of showing the blank page.
     */
    override fun onBackPressed() {
        if (mainWebView.canGoBack()) {
            val currentIndex = mainWebView.copyBackForwardList().currentIndex
            if (mainWebView.copyBackForwardList().getItemAtIndex(currentIndex - 1).url != "about:blank") {
                mainWebView.goBack()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * A cancelled chooser or missing data answers the page with null. Otherwise the single picked
     * URI is delivered and the callback cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_CODE) {
            val dataString = if (resultCode == RESULT_OK) data?.dataString else null
            if (dataString != null) {
                try {
                    val uri = Uri.parse(dataString)
                    uploadMsgCallbackArray?.onReceiveValue(arrayOf(uri))
                    uploadMsgCallbackArray = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                uploadMsgCallbackArray?.onReceiveValue(null)
                uploadMsgCallbackArray = null
                return
            }
        }
    }


    // Shares the link as text and offers a view intent for it as an initial choice.
    class ShareFromFile : AsyncTask<Any?, Unit, Unit>() {
        /**
         * opts holds the activity first and the URL second. The URL is offered as plain text
         * through a share chooser, with a view intent for the same URI listed first. The literal
         * text "null" suppresses the chooser.
         */
        override fun doInBackground(vararg opts: Any?): Unit {
            val activity = opts[0] as Activity
            val url = opts[1] as String

            val viewIntent = Intent()
            viewIntent.action = Intent.ACTION_VIEW
            viewIntent.data = Uri.parse(url)

            if (url != "null") {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sendIntent.putExtra(Intent.EXTRA_TEXT, url)
                sendIntent.type = "text/plain"


                val shareIntent = Intent.createChooser(sendIntent, null)
                val extraInitialIntents = arrayOf<Parcelable>(viewIntent)
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraInitialIntents)
                activity.startActivity(shareIntent)
            }
        }
    }

    companion object {
        /**
         * 1001 is kept apart from the permission codes 1 to 3, which arrive through a different
         * callback.
         */
        private const val FILE_CHOOSER_CODE = 1001
        const val TAG = "host_web_view"
    }
}
