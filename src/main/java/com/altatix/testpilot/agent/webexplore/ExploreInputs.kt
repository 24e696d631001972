/*
 * Declares what a web explore reads besides the page: the contract text, the endpoints, a search
 * by words, and server output lines between two times.
 */
package com.altatix.testpilot.agent.webexplore

import com.altatix.testpilot.scenario.ApiEndpoint

/** What a web explore reads besides the page: the API, the code and the app's own output. */
interface ExploreInputs {
    suspend fun contract(): String?
    suspend fun endpoints(): List<ApiEndpoint>
    suspend fun search(words: String): List<String>
    suspend fun serverOutput(from: Long, to: Long): List<String>
}
