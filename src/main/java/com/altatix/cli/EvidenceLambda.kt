/*
 * Suspending function that hands an evidence request to the app's scenes and returns their link
 * evidence list.
 */
package com.altatix.cli

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

private class EvidenceLambda(private val app: App) : suspend (EvidenceRequest) -> List<LinkEvidence> {
  override suspend fun invoke(request: EvidenceRequest): List<LinkEvidence> = app.scenes.evidence(request)
}
