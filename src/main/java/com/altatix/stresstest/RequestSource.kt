/*
 * StressTestManager turns each request of a run into a PreparedRequest through this, before it
 * checks and loads them.
 */
package com.altatix.stresstest

import com.altatix.apiclient.PreparedRequest
import com.altatix.client.apiclient.ApiClientSend

/** Turns a request of a plan into one ready to send, with its environment filled in. */
interface RequestSource {
    suspend fun prepare(send: ApiClientSend): PreparedRequest
}
