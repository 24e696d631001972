/*
 * Holds a match request: a guess, empty by default, and an optional deployable.
 */
package com.altatix.cli.controller.run

data class MatchRequest(
    val guess: String = "",
    val deployable: String? = null,
)
