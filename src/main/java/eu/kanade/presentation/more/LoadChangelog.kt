/*
 * Drives the changelog display through caller-supplied setters, fetching entries while loading is
 * flagged and publishing them afterwards.
 */
package eu.kanade.presentation.more

suspend fun loadChangelog(
    setLoadingChangelog: (Boolean) -> Unit,
    setShowChangelog: (Boolean) -> Unit,
    setChangelogError: (Boolean) -> Unit,
    setChangelogItems: (List<ChangelogItem>) -> Unit,
) {
    setLoadingChangelog(true)
    setShowChangelog(true)
    val changelog = fetchChangelog()
    // An empty list counts as an error but is still passed on.
    if (changelog.isEmpty()) {
        setChangelogError(true)
    }
    setChangelogItems(changelog)
    setLoadingChangelog(false)
}
