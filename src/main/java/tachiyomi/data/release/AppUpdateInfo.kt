/*
 * Describes the update JSON, with every field defaulting to empty or zero so that a payload
 * missing any key still decodes.
 */
package tachiyomi.data.release

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields tag_name, body and html_url come in under their snake_case keys and act only as
 * fallbacks.
 */
@Serializable
data class AppUpdateInfo(
    val version: String = "",
    val versionCode: Int = 0,
    val info: String = "",
    val downloadLink: String = "",
    val releaseLink: String = "",
    @SerialName("tag_name")
    val tagName: String = "",
    val body: String = "",
    @SerialName("html_url")
    val htmlUrl: String = "",
    val name: String = "",
)
