/*
 * Wraps a static controller as a suspending Ktor call handler, passing each application call
 * straight to its serve method.
 */
package com.altatix.cli

import com.altatix.cli.controller.app.StaticController

import io.ktor.server.application.ApplicationCall

internal class ServeFunction(private val controller: StaticController) : suspend (ApplicationCall) -> Unit {
  override suspend fun invoke(call: ApplicationCall) {
    controller.serve(call)
  }
}
