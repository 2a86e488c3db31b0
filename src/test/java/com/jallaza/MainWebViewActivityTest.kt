package com.jallaza

import android.content.Intent
import kotlinx.android.synthetic.main.activity_web_view.mainWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainWebViewActivityTest : AppTest() {

    @Test
    fun startFetchesSettingsAndLoadsSiteOrLink() {
        assertEquals(SITE, shadowOf(startMain().mainWebView).lastLoadedUrl)
        assertEquals("/partners/examplecollege.json", server.takeRequest().path)
        val link = "${SITE}courses/1"
        assertEquals(link, shadowOf(startMain(Intent().putExtra("link", link)).mainWebView).lastLoadedUrl)
    }
}
