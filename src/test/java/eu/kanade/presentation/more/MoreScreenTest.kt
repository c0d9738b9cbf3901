/*
 * Robolectric UI tests for MoreScreen against a MockWebServer. The init block points the
 * app.server property at the mock server, and NetworkHelper's interceptor redirects every request
 * there with its path kept, so enqueued responses answer the changelog and release requests in
 * order. The helpers click a button and wait for text, or call GetApplicationRelease directly.
 */
package eu.kanade.presentation.more

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.kanade.tachiyomi.App
import eu.kanade.tachiyomi.BuildConfig
import eu.kanade.tachiyomi.MainActivity
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tachiyomi.data.release.ReleaseServiceImpl
import tachiyomi.domain.release.interactor.GetApplicationRelease
import tachiyomi.domain.release.model.Release

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer().apply { start() }
    private val getRelease = GetApplicationRelease(ReleaseServiceImpl(App.network, App.json))

    init {
        // The interceptor reads the property on each request, so setting it after the client
        // exists still takes effect.
        System.setProperty("app.server", server.url("/").toString())
    }

    @After
    fun stop() = server.close()

    /**
     * MockWebServer serves enqueued responses in order, one for each request.
     */
    private fun serve(body: String, code: Int = 200) = server.enqueue(MockResponse(code, body = body))

    private fun click(button: String, text: String) {
        rule.onNodeWithText(button).performClick()
        // Waits up to ten seconds, because the click only launches the asynchronous load.
        rule.waitUntilAtLeastOneExists(hasText(text), 10_000)
    }

    /**
     * Blocks until the check completes; runCatching keeps a thrown error so it can be asserted.
     */
    private fun latest(body: String, code: Int = 200) = runBlocking {
        serve(body, code)
        runCatching { getRelease.await(GetApplicationRelease.Arguments(BuildConfig.VERSION_NAME)) }
    }

    @Test
    fun startShowsHeader() {
        rule.onNodeWithText("Comic Reader").assertExists()
        rule.onNodeWithText("漫画软件阅读器").assertExists()
    }

    @Test
    fun changelogShowsServedItemsOrError() {
        // The second item has an unquoted key and no info, which decodes only because the app's
        // Json is lenient and the field has a default.
        serve("""[{"version":"1.0.1","info":"Fixes"},{version:"1.0.0"}]""")
        click("Changelog", "Fixes")
        rule.onNodeWithText("1.0.0").assertExists()
        // Confirms the interceptor swapped the host but kept the request's path.
        assertEquals("/example/app/-/git/raw/main/changelog.json", server.takeRequest().url.encodedPath)
        rule.onNodeWithText("Close").performClick()
        // A 500 response makes the next load show the error text instead of items.
        serve("", 500)
        click("Changelog", "Couldn't load the changelog")
    }

    @Test
    fun updateCheckShowsNewVersion() {
        serve("""{"version":"2.0.0","info":"New reader","downloadLink":"https://h/a","releaseLink":"https://h/r"}""")
        click("Check for updates", "New version available")
        rule.onNodeWithText("New reader").assertExists()
    }

    @Test
    fun releaseFallsBackAndFails() {
        // The assertion requires the service to read tag_name, body and html_url, and to use this
        // fixed link for an empty downloadLink.
        val release = Release("v2", "notes", "https://h/r", "https://cnb.cool/example/app/-/git/raw/main/update.json")
        val served = latest("""{"tag_name":"v2","body":"notes","html_url":"https://h/r","downloadLink":""}""")
        assertEquals(GetApplicationRelease.Result.NewUpdate(release), served.getOrThrow())
        // One body carries no version at all and the other names the running version; both must
        // give NoNewUpdate.
        for (body in listOf("""{"info":"x"}""", """{"name":"${BuildConfig.VERSION_NAME}"}""")) {
            assertEquals(GetApplicationRelease.Result.NoNewUpdate, latest(body).getOrThrow())
        }
        // The 500 surfaces as the IOException thrown by awaitSuccess.
        assertEquals("HTTP error 500", latest("", 500).exceptionOrNull()?.message)
    }
}
