package com.jallaza

import android.content.Intent
import com.jallaza.util.EndpointHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.robolectric.Robolectric

const val SITE = "https://campus.test/"
const val PARTNER = "https://partner.test/"

fun settings(site: String = SITE, cookies: Boolean = true) = MockResponse().setBody(
    """{"api":"${site}api/","site":"$site","csrf_token_name":"csrf","external_urls":["$PARTNER"],"enable_3rd_party_cookies":$cookies}"""
)

/** Each test starts as a fresh app: the partner settings are served on 127.0.0.1 and not yet fetched. */
abstract class AppTest {
    @get:Rule
    val server = MockWebServer()

    fun <T : Any> serve(vararg answers: MockResponse, then: () -> T): T {
        answers.forEach(server::enqueue)
        System.setProperty("settings.url", server.url("/partners/").toString())
        EndpointHelper.lastUpdated = 0
        return then()
    }

    fun startMain(intent: Intent? = null): MainWebViewActivity =
        serve(settings()) { Robolectric.buildActivity(MainWebViewActivity::class.java, intent).setup().get() }
}
