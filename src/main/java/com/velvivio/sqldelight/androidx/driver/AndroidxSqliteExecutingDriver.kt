/*
 * A SQLDelight driver over androidx.sqlite that keeps one writer connection and READERS reader
 * connections to the same file in WAL mode. executeQuery and execute defer their work into an
 * AsyncValue handled by ExecuteQueryBlock. Statements run through executeStatement, which prepares
 * a statement or reuses one cached per connection, binds parameters through AndroidxStatement with
 * the index shifted by one, and maps rows while the statement is still open. transaction holds the
 * writer mutex from BEGIN to COMMIT or ROLLBACK and puts its holder into the coroutine context.
 * Query listeners are kept per key and notified outside their lock.
 */
package com.velvivio.sqldelight.androidx.driver

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.util.Collections
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Sets a statement's parameters; null means there is nothing to bind, and executeStatement then
 * skips binding.
 */
private typealias Binders = (SqlPreparedStatement.() -> Unit)?

class AndroidxSqliteExecutingDriver(path: String, val isStatementCacheSkipped: Boolean = false) : SqlDriver {
  // Holds the single writer and the reader connections, all opened on path when the driver is
  // constructed.
  internal val connectionPool = ConnectionPool(path)
  // Holder of the writer connection for the running transaction; transaction gives
  // StartTransactionBlock the callback that assigns it.
  internal var activeTransaction: ConnectionHolder? = null
  // Cached prepared statements keyed by connection and identifier, because a prepared statement
  // belongs to the connection that prepared it; synchronized because statements can run on several
  // connections at once.
  private val statements = Collections.synchronizedMap(HashMap<Pair<SQLiteConnection, Int>, SQLiteStatement>())
  // Listener sets per query key; every read and write holds this map's monitor.
  private val listeners = HashMap<String, MutableSet<Query.Listener>>()

  // Nothing runs until the caller awaits the AsyncValue; ExecuteQueryBlock then receives the
  // driver and all arguments, and its result is cast to QueryResult<R> and awaited.
  @Suppress("UNCHECKED_CAST")
  private fun <R> run(
    isWrite: Boolean,
    identifier: Int?,
    sql: String,
    parameters: Int,
    binders: Binders,
    mapper: SqlCursor.() -> QueryResult<R>,
  ) = QueryResult.AsyncValue {
    (ExecuteQueryBlock(this, isWrite, identifier, binders, sql, parameters, mapper)() as QueryResult<R>).await()
  }

  override fun <R> executeQuery(
    identifier: Int?,
    sql: String,
    mapper: (SqlCursor) -> QueryResult<R>,
    parameters: Int,
    binders: Binders,
  ) = run(false, identifier, sql, parameters, binders, mapper)

  // Returns the number of changed rows; the cast holds because executeStatement hands mappers an
  // AndroidxStatement.
  override fun execute(identifier: Int?, sql: String, parameters: Int, binders: Binders) =
    run(true, identifier, sql, parameters, binders) { QueryResult.Value((this as AndroidxStatement).changes()) }

  /** Runs [block] in one transaction on the writer: commits when it returns, rolls back when it throws. */
  suspend fun <R : Any> transaction(block: suspend () -> R): R {
    // Locks the writer mutex for the whole transaction, so transactions run one at a time; kotlinx
    // Mutex is not reentrant, so a transaction started inside block would wait on this one.
    val connection = connectionPool.acquireWriterConnection()
    // Only StartTransactionBlock can set this; if BEGIN throws, it stays false and no ROLLBACK is
    // sent.
    val blockStarted = Ref.BooleanRef()
    try {
      // IMMEDIATE takes SQLite's write lock at BEGIN instead of at the first write.
      connection.execSQL("BEGIN IMMEDIATE TRANSACTION")
      val holder = ConnectionHolder(connection)
      // Code inside block inherits this context, so the TransactionElement carrying the holder is
      // visible to it.
      val result = withContext(TransactionElement(holder)) {
        StartTransactionBlock(blockStarted, { activeTransaction = holder }, block)()
      }
      connection.execSQL("COMMIT TRANSACTION")
      @Suppress("UNCHECKED_CAST")
      return result as R
    } catch (e: Throwable) {
      // ROLLBACK runs for any throwable once block has started, cancellation included, and the
      // original exception is then rethrown.
      if (blockStarted.element) connection.execSQL("ROLLBACK TRANSACTION")
      throw e
    } finally {
      // NonCancellable lets this suspending cleanup finish even when the caller was cancelled; it
      // runs before the writer lock is released.
      withContext(NonCancellable) { ClearActiveTransactionBlock(this@AndroidxSqliteExecutingDriver)(this) }
      connectionPool.releaseWriterConnection()
    }
  }

  internal suspend fun executeStatement(
    identifier: Int?,
    isStatementCacheSkipped: Boolean,
    connection: SQLiteConnection,
    createStatement: StatementFactory,
    binders: Binders,
    mapper: StatementMapperBlock,
  ): Any {
    // For example, identifier 7 with caching on reuses one statement per connection, while a null
    // identifier prepares a fresh statement and closes it afterwards.
    val isCached = identifier != null && !isStatementCacheSkipped
    val statement = if (isCached) statements.getOrPut(connection to identifier) { createStatement(connection) }
    else createStatement(connection)
    try {
      // Binding and mapping both happen inside try, so the mapper reads rows before finally resets
      // or closes the statement.
      return AndroidxStatement(connection, statement).also { binders?.invoke(it) }.let { mapper(it) }
    } finally {
      // A cached statement is reset and has its bindings cleared, so its next use starts without
      // rows or old values; an uncached one is closed.
      if (isCached) statement.run { reset(); clearBindings() } else statement.close()
    }
  }

  // Transactions live in the coroutine context, not in SQLDelight's Transacter: listeners hear of writes at once.
  override fun currentTransaction(): Transacter.Transaction? = null

  override fun newTransaction(): QueryResult<Transacter.Transaction> =
    throw UnsupportedOperationException("Use AndroidxSqliteExecutingDriver.transaction")

  // Registering the same listener under several keys adds it to each key's set; a set ignores a
  // duplicate under one key.
  override fun addListener(vararg queryKeys: String, listener: Query.Listener) = synchronized(listeners) {
    queryKeys.forEach { listeners.getOrPut(it) { LinkedHashSet() }.add(listener) }
  }

  override fun removeListener(vararg queryKeys: String, listener: Query.Listener) = synchronized(listeners) {
    queryKeys.forEach { listeners[it]?.remove(listener) }
  }

  // Copies the listeners under the lock and calls them outside it, so a listener may add or remove
  // listeners without changing the set being iterated; a listener registered under two notified
  // keys is called once.
  override fun notifyListeners(vararg queryKeys: String) {
    synchronized(listeners) { queryKeys.flatMapTo(LinkedHashSet()) { listeners[it].orEmpty() } }
      .forEach { it.queryResultsChanged() }
  }

  // Cached statements are closed before the connections that own them.
  override fun close() {
    statements.values.forEach { it.close() }
    connectionPool.close()
  }
}

/**
 * Opening a connection resets the journal mode, so the writer, opened last, turns the file to WAL; this form of
 * the pragma keeps the framework from pooling connections of its own, which would run `changes()` elsewhere.
 */
internal class ConnectionPool(path: String) {
  private val driver = AndroidSQLiteDriver()
  /**
   * The capacity equals READERS, so each trySend made here succeeds; acquireReaderConnection
   * suspends while every reader is checked out.
   */
  private val readers = Channel<SQLiteConnection>(READERS).apply {
    repeat(READERS) { trySend(driver.open(path)) }
  }
  private val writer = driver.open(path).apply { prepare("PRAGMA journal_mode(WAL)").use { it.step() } }
  private val writerLock = Mutex()

  suspend fun acquireWriterConnection(): SQLiteConnection {
    writerLock.lock()
    return writer
  }

  /**
   * Must follow acquireWriterConnection; kotlinx Mutex throws IllegalStateException when unlocked
   * while it is not locked.
   */
  fun releaseWriterConnection() = writerLock.unlock()

  suspend fun acquireReaderConnection() = readers.receive()

  /**
   * trySend does not suspend; it succeeds as long as only readers taken from this channel are
   * returned.
   */
  fun releaseReaderConnection(connection: SQLiteConnection) = readers.trySend(connection)

  fun close() {
    writer.close()
    // tryReceive does not suspend, so this closes only the readers sitting in the channel at that
    // moment.
    repeat(READERS) { readers.tryReceive().getOrNull()?.close() }
  }
}

private const val READERS = 4

/**
 * The companion Key lets coroutineContext[TransactionElement] find this element.
 */
internal class TransactionElement(val transaction: Any) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<TransactionElement>
}

internal class ConnectionHolder(val connection: SQLiteConnection)

internal class StatementFactory(private val sql: String, private val parameters: Int) {
  /**
   * Prepares sql on whichever connection executeStatement passes, so a cached statement always
   * matches the connection in its key.
   */
  operator fun invoke(connection: SQLiteConnection) = connection.prepare(sql)
}

/** Awaits the mapper's [QueryResult] while the statement is still open. */
internal class StatementMapperBlock(private val mapper: SqlCursor.() -> Any) {
  suspend operator fun invoke(cursor: SqlCursor): Any = QueryResult.Value((cursor.mapper() as QueryResult<*>).await())
}

/**
 * Runs one statement on the given connection using the driver's own isStatementCacheSkipped
 * setting.
 */
internal suspend fun withConnectionBody(
  connection: SQLiteConnection,
  driver: AndroidxSqliteExecutingDriver,
  identifier: Int?,
  binders: Binders,
  sql: String,
  parameters: Int,
  mapper: SqlCursor.() -> Any,
) = with(driver) {
  executeStatement(identifier, isStatementCacheSkipped, connection, StatementFactory(sql, parameters), binders,
    StatementMapperBlock(mapper))
}

/** SQLDelight counts columns and parameters from 0, androidx.sqlite's parameters from 1. */
private class AndroidxStatement(
  private val connection: SQLiteConnection,
  private val statement: SQLiteStatement,
) : SqlPreparedStatement, SqlCursor {
  /**
   * For example, bindString(0, "a") calls bindText(1, "a"), and a null value calls bindNull(1).
   */
  private fun <T : Any> bind(index: Int, value: T?, bind: (Int, T) -> Unit) =
    if (value == null) statement.bindNull(index + 1) else bind(index + 1, value)

  /**
   * Column indexes pass through unchanged; a NULL column yields null rather than a default value.
   */
  private fun <T> get(index: Int, get: (Int) -> T) = if (statement.isNull(index)) null else get(index)

  override fun bindBytes(index: Int, bytes: ByteArray?) = bind(index, bytes, statement::bindBlob)
  override fun bindLong(index: Int, long: Long?) = bind(index, long, statement::bindLong)
  override fun bindDouble(index: Int, double: Double?) = bind(index, double, statement::bindDouble)
  override fun bindString(index: Int, string: String?) = bind(index, string, statement::bindText)
  override fun bindBoolean(index: Int, boolean: Boolean?) = bind(index, boolean, statement::bindBoolean)
  /**
   * step returns true while a row is available and false once the statement is done.
   */
  override fun next() = QueryResult.Value(statement.step())
  override fun getString(index: Int) = get(index, statement::getText)
  override fun getLong(index: Int) = get(index, statement::getLong)
  override fun getBytes(index: Int) = get(index, statement::getBlob)
  override fun getDouble(index: Int) = get(index, statement::getDouble)
  override fun getBoolean(index: Int) = get(index, statement::getBoolean)

  /**
   * Steps the statement to run the write, then reads SQLite's changes() on the same connection,
   * which counts rows changed by the most recent INSERT, UPDATE or DELETE there; for example,
   * updating flags on three rows returns 3.
   */
  fun changes(): Long {
    statement.step()
    return connection.prepare("SELECT changes()").use { it.step(); it.getLong(0) }
  }
}
