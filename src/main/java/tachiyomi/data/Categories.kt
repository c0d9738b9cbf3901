/*
 * Row types for the categories table and two category queries; both query rows carry the same four
 * values as Categories, named id and order instead of _id and sort.
 */
package tachiyomi.data

data class Categories(
    val _id: Long,
    val name: String,
    val sort: Long,
    val flags: Long,
)

data class GetCategories(
    val id: Long,
    val name: String,
    val order: Long,
    val flags: Long,
)

data class GetCategoriesByMangaId(
    val id: Long,
    val name: String,
    val order: Long,
    val flags: Long,
)
