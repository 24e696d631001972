/*
 * Returns the flow of screen frames that runner.screen gives for one session id, without
 * suspending.
 */
package com.altatix.cli

import com.altatix.automator.spec.ScreenFrame
import com.altatix.testpilot.testagent.SpecChatRunner

import kotlinx.coroutines.flow.Flow

class AppRunRoutesScreen(
    private val runner: SpecChatRunner,
) {
    operator fun invoke(sessionId: String): Flow<ScreenFrame> = runner.screen(sessionId)
}
