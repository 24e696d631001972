/*
 * Supplies stress-test requests by letting the app's requests turn each API client send into a
 * prepared request.
 */
package com.altatix.cli

import com.altatix.apiclient.PreparedRequest
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.stresstest.RequestSource

internal class StressRequestSource(private val app: App) : RequestSource {
  override suspend fun prepare(send: ApiClientSend): PreparedRequest = app.requests.prepare(send)
}
