/*
 * Downloads the changelog as a JSON list of version and info pairs on the IO dispatcher and
 * decodes it with the app's shared Json.
 */
package eu.kanade.presentation.more

import eu.kanade.tachiyomi.App
import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.awaitSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so an entry that lacks a key still decodes.
 */
@Serializable
data class ChangelogItem(
    val version: String = "",
    val info: String = "",
)

/** The changelog beside update.json; any failure gives an empty list. */
suspend fun fetchChangelog(): List<ChangelogItem> = withContext(Dispatchers.IO) {
    runCatching {
        // awaitSuccess throws for a non-success status, so an HTTP error also ends in the empty
        // list; use closes the response after its body is read.
        App.network.client.newCall(GET("https://cnb.cool/example/app/-/git/raw/main/changelog.json")).awaitSuccess()
            .use { App.json.decodeFromString<List<ChangelogItem>>(it.body.string()) }
    }.getOrDefault(emptyList())
}
