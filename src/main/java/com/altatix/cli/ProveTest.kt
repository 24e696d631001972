/*
 * Delegates proving the test with the given id to testPilot.
 */
package com.altatix.cli

suspend fun App.proveTest(id: String) {
    testPilot.prove(id)
}
