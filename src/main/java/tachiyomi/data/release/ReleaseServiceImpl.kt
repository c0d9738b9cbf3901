/*
 * Downloads the update JSON and decodes it into AppUpdateInfo. Each Release field is filled from
 * the first non-empty of its alternative keys. When no version string can be found, the result is
 * null.
 */
package tachiyomi.data.release

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import kotlinx.serialization.json.Json
import tachiyomi.domain.release.interactor.GetApplicationRelease
import tachiyomi.domain.release.model.Release
import tachiyomi.domain.release.service.ReleaseService

class ReleaseServiceImpl(
    private val networkService: NetworkHelper,
    private val json: Json,
) : ReleaseService {
    override suspend fun latest(arguments: GetApplicationRelease.Arguments): Release? {
        // lenient JSON 解析，允许未闭合字符串等不规范 JSON
        val lenientJson = Json {
            // Without this, any key not declared in AppUpdateInfo would make decoding throw.
            ignoreUnknownKeys = true
            isLenient = true
        }
        val response = networkService.client.newCall(GET(UPDATE_JSON_URL)).awaitSuccess()
        // A body that still cannot be parsed throws out of latest instead of producing null.
        val updateInfo = lenientJson.decodeFromString<AppUpdateInfo>(response.body.string())
        
        // 版本号：version > tag_name > name
        val version = updateInfo.version.ifEmpty { updateInfo.tagName.ifEmpty { updateInfo.name } }
        // 更新说明：info > body
        val info = updateInfo.info.ifEmpty { updateInfo.body }
        // 发布链接：releaseLink > html_url
        val releaseLink = updateInfo.releaseLink.ifEmpty { updateInfo.htmlUrl }
        // For example, if version, tag_name and name are all empty, the result is null even when
        // links are present.
        if (version.isEmpty()) {
            return null
        }
        return Release(
            version = version,
            info = info,
            releaseLink = releaseLink,
            // An empty download link falls back to the update JSON URL itself.
            downloadLink = updateInfo.downloadLink.ifEmpty { UPDATE_JSON_URL },
        )
    }

    companion object {
        private const val UPDATE_JSON_URL = "https://cnb.cool/example/app/-/git/raw/main/update.json"
    }
}
