/*
 * Saves the tests one by one, in list order, returning their ids in matching order.
 */
package com.altatix.cli

import com.altatix.client.request.TestCaseRequest

suspend fun App.saveWebExploreTests(project: String, tests: List<TestCaseRequest>): List<String> {
    return tests.map { testPilot.save(project, it).id }
}
