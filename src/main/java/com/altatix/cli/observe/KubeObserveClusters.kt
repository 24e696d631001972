package com.altatix.cli.observe

import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.kube.KubeManager
import com.altatix.observability.chat.ObserveClusters

/**
 * Reaches cluster contexts through the [KubeManager]. A [CloudException] failure is reported as
 * unreadable with its message.
 */
class KubeObserveClusters(private val kube: KubeManager) : ObserveClusters {

    override suspend fun contexts(): List<KubeContextResponse> = kube.contexts()

    /**
     * Null for any failure that is not a CloudException, so only cloud failures get a message
     * here.
     */
    override fun unreadable(failure: Exception): String? =
        (failure as? CloudException)?.message
}
