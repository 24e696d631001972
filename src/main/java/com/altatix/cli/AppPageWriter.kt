/*
 * Asks an explainer built on the app's AI models and director tools to write from goal and topic,
 * returning the page HTML, or null when no page comes back.
 */
package com.altatix.cli

import com.altatix.explainer.ExplainRequest
import com.altatix.supercanvas.compose.PageWriter

class AppPageWriter(private val app: App) : PageWriter {
  override suspend fun write(goal: String, about: String): String? =
    app.explainer(app.ai.models).write(ExplainRequest(goal, about), app.directorTools()).page?.html
}
