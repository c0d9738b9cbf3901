/*
 * Suspending callable that sets the driver's active transaction back to null when invoked.
 */
package com.velvivio.sqldelight.androidx.driver

import kotlinx.coroutines.CoroutineScope

internal class ClearActiveTransactionBlock(
  private val driver: AndroidxSqliteExecutingDriver
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    driver.activeTransaction = null
  }
}
