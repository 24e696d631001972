/*
 * Lets a Message collector accept GitHub login responses by turning each response into a message
 * through the controller before forwarding it.
 */
package com.altatix.cli.controller.review

import com.altatix.client.response.GitHubLoginResponse
import com.altatix.websocket.Message

import kotlinx.coroutines.flow.FlowCollector

class LoginMessageCollector(
    private val collector: FlowCollector<Message>,
    private val controller: CodeReviewController,
) : FlowCollector<GitHubLoginResponse> {
    override suspend fun emit(value: GitHubLoginResponse) {
        // Each response yields exactly one emit, in arrival order.
        collector.emit(controller.message("login", "login" to value))
    }
}
