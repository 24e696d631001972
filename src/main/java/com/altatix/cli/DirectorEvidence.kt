/*
 * Adapts the app's scene service to a suspending function that turns an evidence request into link
 * evidence.
 */
package com.altatix.cli

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

/** Provides scene evidence to the director. */
internal class DirectorEvidence(private val app: App) : suspend (EvidenceRequest) -> List<LinkEvidence> {
    override suspend operator fun invoke(request: EvidenceRequest): List<LinkEvidence> =
        app.scenes.evidence(request)
}
