/*
 * Returns the tokens list from studio.tokens() as is, without filtering.
 */
package com.altatix.cli

import com.altatix.automator.live.CapturedToken

suspend fun App.testSetupTokens(): List<CapturedToken> {
    return studio.tokens()
}
