/*
 * Adapts the walkthrough manager into a suspending function that fetches an activity diagram by
 * name.
 */
package com.altatix.cli

import com.altatix.client.response.ActivityDiagram
import com.altatix.walkthrough.DefaultWalkthroughManager

private class ActivityFunction(private val manager: DefaultWalkthroughManager) :
  suspend (String) -> ActivityDiagram {
  override suspend fun invoke(name: String): ActivityDiagram =
    manager.activity(name)
}
