/*
 * Sets the started flag, fires the start callback, then runs the block and returns its result, in
 * that order.
 */
package com.velvivio.sqldelight.androidx.driver

import kotlin.jvm.internal.Ref

internal class StartTransactionBlock(
  private val blockStarted: Ref.BooleanRef,
  private val onTransactionStarted: () -> Unit,
  private val block: suspend () -> Any
) {
  suspend operator fun invoke(): Any {
    blockStarted.element = true
    onTransactionStarted()
    return block()
  }
}
