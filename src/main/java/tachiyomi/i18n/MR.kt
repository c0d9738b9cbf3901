/*
 * Wraps the app's Android string resources as StringResource values grouped under MR.strings, the
 * form that stringResource and the screens take. Each value keeps only the resource id; the text
 * is looked up from a Context when it is shown.
 */
package tachiyomi.i18n

import dev.icerock.moko.resources.StringResource
import eu.kanade.tachiyomi.R

object MR {
    object strings {
        val app_name = StringResource(R.string.app_name)
        val changelog = StringResource(R.string.changelog)
        val changelog_error = StringResource(R.string.changelog_error)
        val check_for_updates = StringResource(R.string.check_for_updates)
        val loading = StringResource(R.string.loading)
        val update_check_new_version = StringResource(R.string.update_check_new_version)
        val update_check_no_new_updates = StringResource(R.string.update_check_no_new_updates)
        val update_check_failed = StringResource(R.string.update_check_failed)
        val download = StringResource(R.string.download)
        val close = StringResource(R.string.close)
    }
}
