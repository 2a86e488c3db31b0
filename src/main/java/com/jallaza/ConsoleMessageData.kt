/*
 * Serializable record pairing a URL with data, a type and a version.
 */
package com.jallaza

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleMessageData(
    val url: String,
    val data: String,
    val type: String,
    val version: Int
)
