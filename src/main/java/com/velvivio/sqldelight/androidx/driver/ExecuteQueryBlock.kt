/*
 * Runs one SQL statement and maps its cursor. It picks the connection by whether the calling
 * coroutine carries a TransactionElement. Outside a transaction it hands off to
 * WithConnectionBlock, which borrows a pooled connection. Inside one, it reuses the transaction's
 * connection through driver.executeStatement.
 */
package com.velvivio.sqldelight.androidx.driver

import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal class ExecuteQueryBlock(
  private val driver: AndroidxSqliteExecutingDriver,
  private val isWrite: Boolean,
  private val identifier: Int?,
  private val binders: (SqlPreparedStatement.() -> Unit)?,
  private val sql: String,
  private val parameters: Int,
  private val mapper: SqlCursor.() -> Any
) {
  suspend operator fun invoke(): Any {
    val transactionElement = coroutineContext[TransactionElement.Key]
    if (transactionElement == null) {
      // The caller's context is captured before switching to NonCancellable. WithConnectionBlock
      // then runs the statement under that context, while pool acquire and release run without
      // cancellation.
      val currentContext = coroutineContext
      return withContext(NonCancellable) {
        WithConnectionBlock(
          isWrite = isWrite,
          pooledDriver = driver,
          currentContext = currentContext,
          identifier = identifier,
          binders = binders,
          sql = sql,
          parameters = parameters,
          mapper = mapper
        ).invoke()
      }
    } else {
      // Reuse the connection held by the active transaction
      val transactionHolder = transactionElement.transaction
      // Throws IllegalArgumentException unless the transaction is a ConnectionHolder, because only
      // a holder exposes a connection to reuse.
      require(transactionHolder is ConnectionHolder) {
        "Coroutine ${coroutineContext[CoroutineName.Key]} owns the active transaction but it is not a connection holder."
      }
      return driver.executeStatement(
        identifier,
        driver.isStatementCacheSkipped,
        transactionHolder.connection,
        StatementFactory(sql, parameters),
        binders,
        StatementMapperBlock(mapper)
      )
    }
  }
}
