/*
 * Turns a flow of license statuses into a flow of their validity flags, collecting the source
 * again for every collector through a fresh ValidityCollector.
 */
package com.altatix.cli

import com.altatix.cli.license.LicenseStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ValidityFlow(private val source: Flow<LicenseStatus>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(ValidityCollector(collector))
  }
}
