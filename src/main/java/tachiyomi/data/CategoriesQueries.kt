/*
 * Wraps SQL on the categories and mangas_categories tables as typed reads and suspending writes.
 * Each read builds a Query that passes cursor columns 0 to 3 to a caller's mapper, or to a row
 * class by default, and listens on the tables it reads so it can re-run when they change. Each
 * write runs through the driver, awaits the result, then calls notifyQueries with table names,
 * which is how listening queries learn to refresh. A write that leaves out a table its change
 * affects leaves that table's listeners with stale rows.
 */
package tachiyomi.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class CategoriesQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * The non-null assertions assume no selected column holds NULL; such a row throws while mapping.
   * Mapper arguments follow the SELECT column order.
   */
  public fun <T : Any> getCategory(id: Long, mapper: (
    _id: Long,
    name: String,
    sort: Long,
    flags: Long,
  ) -> T): Query<T> = GetCategoryQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Builds each row into Categories through its constructor.
   */
  public fun getCategory(id: Long): Query<Categories> = getCategory(id, ::Categories)

  /**
   * Returns every category sorted by sort ascending, with sort renamed to order; an empty table
   * gives no rows.
   */
  public fun <T : Any> getCategories(mapper: (
    id: Long,
    name: String,
    order: Long,
    flags: Long,
  ) -> T): Query<T> = Query(120891965, arrayOf("categories"), driver, "categories.sq",
      "getCategories", """
  |SELECT
  |_id AS id,
  |name,
  |sort AS `order`,
  |flags
  |FROM categories
  |ORDER BY sort
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun getCategories(): Query<GetCategories> = getCategories(::GetCategories)

  public fun <T : Any> getCategoriesByMangaId(mangaId: Long, mapper: (
    id: Long,
    name: String,
    order: Long,
    flags: Long,
  ) -> T): Query<T> = GetCategoriesByMangaIdQuery(mangaId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun getCategoriesByMangaId(mangaId: Long): Query<GetCategoriesByMangaId> =
      getCategoriesByMangaId(mangaId, ::GetCategoriesByMangaId)

  /**
   * Name is bound as nullable, so any NULL rule comes from the table, not this code. Returns the
   * Long the driver gives for the statement.
   */
  public suspend fun insert(
    name: String?,
    order: Long,
    flags: Long,
  ): Long {
    val result = driver.execute(65839342, """
        |INSERT INTO categories(name, sort, flags)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, name)
          bindLong(1, order)
          bindLong(2, flags)
        }.await()
    notifyQueries(65839342, { emit ->
      emit("categories")
    })
    return result
  }

  /**
   * Also notifies mangas_categories so queries over that table, such as getCategoriesByMangaId,
   * refresh after a category is removed.
   */
  public suspend fun delete(categoryId: Long): Long {
    val result = driver.execute(-85826592, """
        |DELETE FROM categories
        |WHERE _id = ?
        """.trimMargin(), 1) {
          bindLong(0, categoryId)
        }.await()
    notifyQueries(-85826592, { emit ->
      emit("categories")
      emit("mangas_categories")
    })
    return result
  }

  /**
   * Each coalesce keeps the current value when its argument is null, so update(null, 3, null, 7)
   * changes only sort, to 3, on row 7. A column cannot be cleared to NULL this way.
   */
  public suspend fun update(
    name: String?,
    order: Long?,
    flags: Long?,
    categoryId: Long,
  ): Long {
    val result = driver.execute(410785534, """
        |UPDATE categories
        |SET name = coalesce(?, name),
        |    sort = coalesce(?, sort),
        |    flags = coalesce(?, flags)
        |WHERE _id = ?
        """.trimMargin(), 4) {
          bindString(0, name)
          bindLong(1, order)
          bindLong(2, flags)
          bindLong(3, categoryId)
        }.await()
    notifyQueries(410785534, { emit ->
      emit("categories")
    })
    return result
  }

  /**
   * Has no WHERE clause, so it sets flags on every category; a null value leaves all rows as they
   * are.
   */
  public suspend fun updateAllFlags(`value`: Long?): Long {
    val result = driver.execute(1200750212, """UPDATE categories SET
        |flags = coalesce(?, flags)""".trimMargin(), 1) {
          bindLong(0, value)
        }.await()
    notifyQueries(1200750212, { emit ->
      emit("categories")
    })
    return result
  }

  /**
   * Reads at most one row through LIMIT 1 and gives no row for an unknown id. It listens only on
   * categories.
   */
  private inner class GetCategoryQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("categories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("categories", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1215515297, """
    |SELECT categories._id, categories.name, categories.sort, categories.flags
    |FROM categories
    |WHERE _id = ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "categories.sq:getCategory"
  }

  /**
   * Listens on both joined tables, since a change to either can change the result. Categories with
   * no mangas_categories row for the given manga are left out by the inner join.
   */
  private inner class GetCategoriesByMangaIdQuery<out T : Any>(
    public val mangaId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("categories", "mangas_categories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("categories", "mangas_categories", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1241405989, """
    |SELECT
    |C._id AS id,
    |C.name,
    |C.sort AS `order`,
    |C.flags
    |FROM categories C
    |JOIN mangas_categories MC
    |ON C._id = MC.category_id
    |WHERE MC.manga_id = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, mangaId)
    }

    override fun toString(): String = "categories.sq:getCategoriesByMangaId"
  }
}
