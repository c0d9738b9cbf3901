/*
 * A release as the update check shows it: version, notes and two links.
 */
package tachiyomi.domain.release.model

data class Release(
    val version: String,
    val info: String,
    val releaseLink: String,
    val downloadLink: String,
)
