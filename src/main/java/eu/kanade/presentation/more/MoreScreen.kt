/*
 * A screen showing a header, a changelog button and, when BuildConfig.UPDATER_ENABLED is set, an
 * update-check button. Each button launches work in the composition's coroutine scope and writes
 * its outcome into remembered state, and those state changes open the matching dialog. The
 * changelog dialog shows loading text, an error or the items; the update dialog's title follows
 * failure, new version or no update. Closing a dialog resets the state that opened it.
 */
package eu.kanade.presentation.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import dev.icerock.moko.resources.StringResource
import eu.kanade.tachiyomi.App
import eu.kanade.tachiyomi.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tachiyomi.data.release.ReleaseServiceImpl
import tachiyomi.domain.release.interactor.GetApplicationRelease
import tachiyomi.i18n.MR
import tachiyomi.presentation.core.i18n.stringResource

@Composable
fun MoreScreen() {
    // Jobs launched in this scope are cancelled when MoreScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // remember builds the interactor once per composition rather than on every recomposition.
    val getApplicationRelease = remember { GetApplicationRelease(ReleaseServiceImpl(App.network, App.json)) }
    var loadingChangelog by remember { mutableStateOf(false) }
    var showChangelog by remember { mutableStateOf(false) }
    var changelogError by remember { mutableStateOf(false) }
    var changelogItems by remember { mutableStateOf(emptyList<ChangelogItem>()) }
    // null means no update dialog; otherwise it holds the check's outcome or the exception it
    // threw.
    var update by remember { mutableStateOf<Result<GetApplicationRelease.Result>?>(null) }

    Column {
        LogoHeader()
        Entry(MR.strings.changelog) {
            // Clears any earlier error before each load; loadChangelog receives setters for the
            // four state values.
            changelogError = false
            scope.launch {
                loadChangelog(
                    { loadingChangelog = it },
                    { showChangelog = it },
                    { changelogError = it },
                    { changelogItems = it },
                )
            }
        }
        if (BuildConfig.UPDATER_ENABLED) {
            Entry(MR.strings.check_for_updates) {
                val arguments = GetApplicationRelease.Arguments(BuildConfig.VERSION_NAME)
                scope.launch {
                    // runCatching turns any thrown exception, such as an HTTP error, into a failed
                    // Result that the dialog reports; the IO dispatcher keeps the network call off
                    // the main thread.
                    update = runCatching { withContext(Dispatchers.IO) { getApplicationRelease.await(arguments) } }
                }
            }
        }
    }

    if (showChangelog) {
        Dialog(MR.strings.changelog, { showChangelog = false }) {
            // Loading takes precedence over the error flag, and the items show only when neither
            // is set.
            when {
                loadingChangelog -> Text(stringResource(MR.strings.loading))
                changelogError -> Text(stringResource(MR.strings.changelog_error))
                else -> changelogItems.forEach {
                    Text(it.version, fontWeight = FontWeight.Bold)
                    Text(it.info)
                }
            }
        }
    }

    update?.let { result ->
        val release = (result.getOrNull() as? GetApplicationRelease.Result.NewUpdate)?.release
        // A failure wins over a release, and a release wins over the no-update text.
        val title = when {
            result.isFailure -> MR.strings.update_check_failed
            release != null -> MR.strings.update_check_new_version
            else -> MR.strings.update_check_no_new_updates
        }
        // Dismissing sets update to null, which removes this dialog on the next recomposition.
        Dialog(title, { update = null }) {
            // Shows the failure's message, or empty text when the exception has none.
            result.exceptionOrNull()?.let { Text(it.message.orEmpty()) }
            if (release != null) {
                Text(release.version, fontWeight = FontWeight.Bold)
                Text(release.info)
                // Opens the release's download link through the platform URI handler.
                Entry(MR.strings.download) { uriHandler.openUri(release.downloadLink) }
            }
        }
    }
}

@Composable
private fun Entry(label: StringResource, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(label)) }
}

@Composable
private fun Dialog(title: StringResource, onClose: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Entry(MR.strings.close, onClose) },
        title = { Text(stringResource(title)) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
    )
}
