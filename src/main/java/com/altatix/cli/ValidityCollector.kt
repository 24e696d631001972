/*
 * Forwards each emitted license status's validity flag to a Boolean collector; a value of any
 * other type fails the cast and throws.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseStatus

import kotlinx.coroutines.flow.FlowCollector

internal class ValidityCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit((value as LicenseStatus).valid)
  }
}
