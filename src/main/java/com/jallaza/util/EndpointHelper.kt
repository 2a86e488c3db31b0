/*
 * Holds process-wide endpoint settings in companion fields and refreshes them from a remote JSON
 * config. updateEndpoints skips the fetch if the last successful refresh was under five minutes
 * ago. Otherwise it fetches the config asynchronously with OkHttp, decodes it into EndpointData,
 * overwrites the fields and tells the callback whether any compared value changed. Callers read
 * the fields directly, so they keep their initial values until a refresh succeeds.
 */
package com.jallaza.util

import android.content.ContentValues.TAG
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class EndpointHelper {

    companion object {

        /**
         * Set only after a successful decode, so a failed fetch does not start the five-minute
         * window; starting at 0 makes the first call always fetch.
         */
        var lastUpdated: Long = 0
        var apiUrl = ""
        var siteUrl = ""
        var csrfTokenName = ""
        var externalUrlList = arrayOf<String>()
        var enable3rdPartyCookies = false

        /**
         * The "settings.url" system property, when set, replaces the base, giving base +
         * "examplecollege" + ".json".
         */
        val configUrl: String
            get() = String.format("%s%s.json", System.getProperty("settings.url") ?: "https://settings.example/partners/", "examplecollege")

        fun updateEndpoints(completionHandler: (Boolean) -> Unit = {}) {
        val currentTime = System.currentTimeMillis()
        // Skip refreshing if the config was fetched within the last 5 minutes
        if (currentTime - lastUpdated < 300000) {
            completionHandler(false)
            return
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(configUrl)
            .build()

        // updateEndpoints returns at once; completionHandler later runs on an OkHttp worker
        // thread, not the caller's.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    completionHandler(false)
                    return
                }
                response.use {
                    val json = response.body!!.string()
                    val format = Json { ignoreUnknownKeys = true }
                    val endpoint = try {
                        format.decodeFromString(EndpointData.serializer(), json)
                    } catch (e: IllegalArgumentException) {
                        completionHandler(false)
                        return
                    }

                    // externalUrlList is not compared, so a change only there is stored but still
                    // reported as false.
                    val endpointChanged = apiUrl != endpoint.api
                            || siteUrl != endpoint.site
                            || csrfTokenName != endpoint.csrf_token_name
                            || enable3rdPartyCookies != endpoint.enable_3rd_party_cookies

                    Log.d(TAG, String.format("Endpoints updated:\nApi Url: %s -> %s\nWeb Url: %s -> %s\nCSRF Token: %s -> %s\n3rd Party Cookies Enabled: %s -> %s\n",
                        apiUrl, endpoint.api, siteUrl, endpoint.site, csrfTokenName, endpoint.csrf_token_name, enable3rdPartyCookies, endpoint.enable_3rd_party_cookies))

                    apiUrl = endpoint.api
                    siteUrl = endpoint.site
                    csrfTokenName = endpoint.csrf_token_name
                    externalUrlList = endpoint.external_urls
                    enable3rdPartyCookies = endpoint.enable_3rd_party_cookies

                    lastUpdated = System.currentTimeMillis()
                    completionHandler(endpointChanged)
                }
            }

            override fun onFailure(call: Call, e: java.io.IOException) {
                e.printStackTrace()
                completionHandler(false)
            }
        })
    }

    }
}
