/*
 * Compares the service's latest release with the running version name: any other version string
 * counts as a new update, and a matching version or no release counts as none.
 */
package tachiyomi.domain.release.interactor

import tachiyomi.domain.release.model.Release
import tachiyomi.domain.release.service.ReleaseService

class GetApplicationRelease(private val service: ReleaseService) {

    suspend fun await(arguments: Arguments): Result {
        // The comparison is exact string inequality, so "2.0.0" against "1.0.0" is an update, and
        // so would be any differing string.
        val release = service.latest(arguments)?.takeIf { it.version != arguments.versionName }
        return if (release != null) Result.NewUpdate(release) else Result.NoNewUpdate
    }

    data class Arguments(val versionName: String)

    sealed interface Result {
        data class NewUpdate(val release: Release) : Result
        data object NoNewUpdate : Result
    }
}
