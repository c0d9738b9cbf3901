/*
 * Source of the latest release; returning null makes GetApplicationRelease report no new update.
 */
package tachiyomi.domain.release.service

import tachiyomi.domain.release.interactor.GetApplicationRelease
import tachiyomi.domain.release.model.Release

interface ReleaseService {
    suspend fun latest(arguments: GetApplicationRelease.Arguments): Release?
}
