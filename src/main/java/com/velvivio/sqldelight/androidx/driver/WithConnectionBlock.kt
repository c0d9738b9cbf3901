/*
 * Borrows a writer or reader connection from the driver's pool and runs withConnectionBody on it
 * under the caller's coroutine context. It then returns the mapped result. The finally block hands
 * the connection back to the pool by the same isWrite choice, even when the body throws.
 */
package com.velvivio.sqldelight.androidx.driver

import androidx.sqlite.SQLiteConnection
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class WithConnectionBlock(
  private val isWrite: Boolean,
  private val pooledDriver: AndroidxSqliteExecutingDriver,
  private val currentContext: CoroutineContext,
  private val identifier: Int?,
  private val binders: (SqlPreparedStatement.() -> Unit)?,
  private val sql: String,
  private val parameters: Int,
  private val mapper: SqlCursor.() -> Any
) {
  suspend operator fun invoke(): Any {
    val connection = if (isWrite) {
      pooledDriver.connectionPool.acquireWriterConnection()
    } else {
      pooledDriver.connectionPool.acquireReaderConnection()
    }
    try {
      return withContext(currentContext) {
        withConnectionBody(
          connection = connection,
          driver = pooledDriver,
          identifier = identifier,
          binders = binders,
          sql = sql,
          parameters = parameters,
          mapper = mapper,
        )
      }
    } finally {
      release(connection)
    }
  }

  /**
   * Writer release takes no argument, while reader release is given the connection. So isWrite
   * must match the acquire branch for the right connection to go back.
   */
  private suspend fun release(connection: SQLiteConnection) {
    if (isWrite) {
      pooledDriver.connectionPool.releaseWriterConnection()
    } else {
      pooledDriver.connectionPool.releaseReaderConnection(connection)
    }
  }
}
