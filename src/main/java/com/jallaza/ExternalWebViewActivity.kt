/*
 * Shows one link, passed as the "link" intent extra, in the inherited web view, with a toolbar
 * that closes the screen, shares the link or copies it. onCreate sets the layout and wires the
 * toolbar before the parent onCreate runs, then configures cookies and web settings, installs the
 * clients and loads the link. The chrome client keeps the page's upload callback in
 * uploadMsgCallbackArray until onActivityResult answers and clears it. The view client routes
 * navigations through handleRequest and records each finished page in lastRequest. ShareFromFile
 * builds share choosers off the main thread and can download the target first.
 */
package com.jallaza

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import com.jallaza.util.EndpointHelper
import kotlinx.android.synthetic.main.external_activity_web_view.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ExternalWebViewActivity : WebViewActivity() {
    /**
     * Pending file-upload callback from the page, set in onShowFileChooser and cleared once
     * onActivityResult answers it; null when no chooser is open.
     */
    private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
    /**
     * URL of the last page that finished loading, empty until the first one does; written in
     * onPageFinished and read in shouldInterceptRequest.
     */
    private var lastRequest: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        setContentView(R.layout.external_activity_web_view)
        // The extra must exist, because !! throws when it is absent; an empty or blank value gets
        // past this and closes the activity further down.
        val link: String = intent.getStringExtra("link")!!
        toolbar.title = link
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.setNavigationContentDescription("Back to ${baseContext.getString(application.applicationInfo.labelRes)}")
        toolbar.inflateMenu(R.menu.external_menu)
        toolbar.setOnMenuItemClickListener {
            // Items are matched by their condensed title strings from the menu resource, not by
            // item ids.
            when (it.titleCondensed) {
                "share_action" -> {
                    // The "share" mode, unlike "download", makes ShareFromFile send the link as
                    // plain text without fetching it.
                    ShareFromFile().execute(this, link, "share") // share the current externalURL
                }
                "copy_action" -> {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText("text", link)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_LONG).show()
                }
            }
            // Returning false reports the click as not consumed.
            false
        }

        super.onCreate(savedInstanceState)
        CookieManager.setAcceptFileSchemeCookies(true)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        // Third-party cookies for this view follow the EndpointHelper.enable3rdPartyCookies flag.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, EndpointHelper.enable3rdPartyCookies)
        mainWebView.settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            allowContentAccess = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            // File URLs may load, but their scripts get no access to other file URLs or to other
            // origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        mainWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        mainWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        mainWebView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS

        // For the back key, both down and up return true, but only down calls onBackPressed, so
        // one press navigates once; other keys return false and pass through.
        mainWebView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed()
                }
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }
        setWebViewClients()
        if (link.isNotBlank()) {
            mainWebView.loadUrl(link)
        } else {
            finish()
        }
    }

    private fun setWebViewClients() {
        mainWebView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Replaces any earlier pending callback; onActivityResult hands its answer to
                // whichever callback is stored here.
                uploadMsgCallbackArray = filePathCallback
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"
                chooserIntent.putExtra(
                    Intent.EXTRA_INTENT,
                    contentSelectionIntent
                )
                this@ExternalWebViewActivity.startActivityForResult(chooserIntent, FILE_CHOOSER_CODE)
                // Returning true promises the page that the result will come through
                // filePathCallback.
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.w(TAG, String.format("Console message fired, logged: %s", consoleMessage!!.message()))
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Once progress exceeds 50, every later update swaps the raw link in the toolbar
                // for the page title. For example, at 40 the link stays, and at 60 the title
                // appears.
                if (newProgress > 50) {
                    toolbar.title = view?.title
                }

            }

            override fun getDefaultVideoPoster(): Bitmap? {
                // When the platform offers no poster, a blank 50x50 ARGB bitmap is returned
                // instead.
                return if (super.getDefaultVideoPoster() == null) {
                    Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                } else {
                    super.getDefaultVideoPoster()
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Grants what the page asks for only on the origin of the link that the view opened
                if (isSameOrigin(request.origin, Uri.parse(intent.getStringExtra("link")))) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
        mainWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // When handleRequest returns the same URL, the WebView loads it normally. When it
                // returns a different URL, that URL is loaded here instead. A null result cancels
                // the navigation, because true is still returned.
                val new = handleRequest(url, "external")
                if (url != new) {
                    if (new != null) {
                        mainWebView.loadUrl(new)
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                request?.requestHeaders?.put("Referer", lastRequest)
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Stored only after the page finishes, so the requests that page makes see its URL
                // in lastRequest.
                lastRequest = url
            }
        }
    }

    companion object {
        /**
         * Log tag for this activity; FILE_CHOOSER_CODE ties the chooser started in
         * onShowFileChooser to its result.
         */
        const val TAG = "external_web_view"
        private const val FILE_CHOOSER_CODE = 1001
    }

    override fun onBackPressed() {
        if (mainWebView.canGoBack()) {

            // canGoBack means currentIndex is at least 1. If the previous entry is about:blank,
            // going back would land on an empty page, so the activity closes instead.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_CODE) {
            // a cancelled chooser or no picked item hands the page null, so its file input can ask again
            val dataString = if (Activity.RESULT_OK == resultCode) intent?.dataString else null
            // Only the single URI in the result's data is passed to the page; multiple picks in
            // the result are not read.
            if (dataString != null) {
                try {
                    val returnUri = arrayOf(Uri.parse(dataString))
                    uploadMsgCallbackArray?.onReceiveValue(returnUri)
                    uploadMsgCallbackArray = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                uploadMsgCallbackArray?.onReceiveValue(null)
                uploadMsgCallbackArray = null
            }
        }
    }

    /**
     * Takes positional arguments: an Activity, then the URL string, then an optional mode where
     * only "download" fetches the target.
     */
    class ShareFromFile : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg opts: Any?) {
            val context = opts[0] as Activity
            val url = opts[1] as String
            var isDownload = false
            if (opts.size > 2) {
                isDownload = (opts[2] as String) == "download"
            }
            val viewIntent = Intent()
            viewIntent.action = Intent.ACTION_VIEW
            viewIntent.data = Uri.parse(url)
            // A URL equal to the text "null" produces no chooser at all.
            if (url != "null") {
                val shareIntent: Intent

                if (isDownload) {
                    // The whole response is read into memory, then written into the app's external
                    // files directory under a name that URLUtil.guessFileName derives from the URL
                    // and content type.
                    val urlC = java.net.URL(url)
                    val conn = urlC.openConnection()
                    val contentType = conn.contentType
                    val inputStream = conn.getInputStream()
                    val buffer = inputStream.readBytes()
                    val path = context.getExternalFilesDir(null)
                    val filename =
                        URLUtil.guessFileName(url, null, contentType)
                    val file =
                        File(String.format("%s" + File.separator + "%s", path, filename))
                    try {
                        file.createNewFile()
                        val out = FileOutputStream(file)
                        out.write(buffer)
                        out.close()
                        file.deleteOnExit()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // The FileProvider authority is the package name followed by ".provider", so
                    // it has to name a provider registered under that authority.
                    val uri = FileProvider.getUriForFile(
                        context,
                        String.format(
                            "%s%s",
                            context.applicationContext.packageName, ".provider"
                        ), file
                    )

                    shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    // The read grant lets the receiving app open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

                    // The MIME type is the one the server reported for the download.
                    shareIntent.type = contentType
                } else {
                    shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                    shareIntent.type = "text/plain"
                }
                // The chooser has no title. EXTRA_INITIAL_INTENTS adds the ACTION_VIEW intent as
                // one more option, so the link can also be opened in another app.
                val chooserIntent = Intent.createChooser(shareIntent, null)
                val extraIntent = arrayOf(viewIntent)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntent)
                context.startActivity(chooserIntent)
            }
        }

    }
}
