/*
 * Suspending no-argument function that returns the app workspace's tree response.
 */
package com.altatix.cli

import com.altatix.client.response.TreeResponse

class AgentsTreeLambda(private val app: App) : suspend () -> TreeResponse {
  override suspend fun invoke(): TreeResponse = app.workspace.tree()
}
