/*
 * Opens the app's database file through AndroidxSqliteExecutingDriver and creates its two tables
 * when they are absent.
 */
package tachiyomi.data

import android.content.Context
import com.velvivio.sqldelight.androidx.driver.AndroidxSqliteExecutingDriver

suspend fun openDatabase(context: Context): AndroidxSqliteExecutingDriver {
    // Creates the parent directory so SQLite can create the file inside it.
    val file = context.getDatabasePath("app.db").apply { parentFile?.mkdirs() }
    return AndroidxSqliteExecutingDriver(file.path).apply {
        // Each CREATE runs with a null identifier, so its statement is closed instead of cached;
        // await makes them run in order before the driver is returned.
        listOf(
            "categories(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, sort INTEGER NOT NULL, flags INTEGER NOT NULL)",
            "mangas_categories(_id INTEGER PRIMARY KEY, manga_id INTEGER NOT NULL, category_id INTEGER NOT NULL)",
        ).forEach { execute(null, "CREATE TABLE IF NOT EXISTS $it", 0).await() }
    }
}
