/*
 * Serializable settings fetched as JSON; property names must match its keys exactly.
 */
package com.jallaza.util

import kotlinx.serialization.Serializable

@Serializable
data class EndpointData(
    val api: String,
    val site: String,
    val csrf_token_name: String,
    val external_urls: Array<String>,
    val enable_3rd_party_cookies: Boolean
)
