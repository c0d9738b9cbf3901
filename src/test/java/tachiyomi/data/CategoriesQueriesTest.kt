/*
 * Runs the categories queries against a real database file through AndroidxSqliteExecutingDriver
 * under Robolectric. It covers inserts, ordering, lookups, a join with mangas_categories, updates,
 * deletes, listener notification, and transaction commit and rollback.
 */
package tachiyomi.data

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.Query
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoriesQueriesTest {

    /**
     * openDatabase suspends, so each test instance opens the database by blocking.
     */
    private val driver = runBlocking { openDatabase(ApplicationProvider.getApplicationContext()) }
    private val queries = CategoriesQueries(driver)

    private suspend fun all() = queries.getCategories().awaitAsList()

    @Test
    fun storesAndQueriesCategories() = runBlocking {
        var told = 0
        queries.getCategories().addListener(Query.Listener { told++ })
        // insert returns the changes() count, 1 for one row.
        assertEquals(1L, queries.insert("b", 2, 0))
        queries.insert("c", 3, 0)
        queries.insert("a", 1, 4)
        // The listener is notified once for each of the three inserts.
        assertEquals(3, told)
        // The expected order follows sort values 1, 2, 3 rather than insert order.
        assertEquals(listOf("a", "b", "c"), all().map { it.name })
        val id = all().first().id
        assertEquals(Categories(id, "a", 1, 4), queries.getCategory(id).awaitAsOneOrNull())
        assertEquals(null, queries.getCategory(-1).awaitAsOneOrNull())

        val sql = "INSERT INTO mangas_categories(manga_id, category_id) VALUES (10, ?)"
        // The null identifier skips the statement cache; bindLong(0, id) binds the first
        // placeholder.
        driver.execute(null, sql, 1) { bindLong(0, id) }.await()
        assertEquals(listOf(GetCategoriesByMangaId(id, "a", 1, 4)), queries.getCategoriesByMangaId(10).awaitAsList())

        // Null arguments are expected to keep the stored values, so only sort changes, to 9.
        queries.update(null, 9, null, id)
        assertEquals(Categories(id, "a", 9, 4), queries.getCategory(id).awaitAsOneOrNull())
        // All three rows change, so the count is 3; the null call that follows must leave flags at
        // 7.
        assertEquals(3L, queries.updateAllFlags(7))
        queries.updateAllFlags(null)
        assertEquals(setOf(7L), all().map { it.flags }.toSet())
        assertEquals(1L, queries.delete(id))
        assertEquals(listOf("b", "c"), all().map { it.name })
    }

    @Test
    fun transactionCommitsOnSuccessAndRollsBackOnThrow() = runBlocking {
        driver.transaction {
            queries.insert("a", 0, 0)
            assertEquals(1, all().size)
            // A coroutine outside the transaction reads beside it, on a reader connection.
            assertEquals(0, runBlocking { all() }.size)
            queries.insert("b", 1, 0)
        }
        // error throws inside the block, so "c" is rolled back; runCatching absorbs the exception.
        runCatching { driver.transaction { queries.insert("c", 2, 0); error("fails") } }
        queries.insert("d", 3, 0)
        // "a" and "b" were committed, "c" was rolled back, and "d" was inserted outside any
        // transaction.
        assertEquals(listOf("a", "b", "d"), all().map { it.name })
    }
}
