/*
 * Request bodies for Kubernetes describe and log reads and for adding an EKS context; profile is
 * optional on describe and logs.
 */
package com.altatix.client.request.kube

data class KubeDescribeRequest(
    val context: String = "",
    val kind: String = "pod",
    val name: String = "",
    val namespace: String? = null,
    val profile: String? = null,
)

/** Adds the context of EKS [cluster] in [region] to the kubeconfig, signed in through [profile]. */
data class KubeAddEksRequest(val cluster: String = "", val region: String = "", val profile: String = "")

/**
 * tail defaults to 300 and profile to null.
 */
data class KubeLogsRequest(
    val context: String = "",
    val namespace: String = "",
    val pod: String = "",
    val container: String = "",
    val tail: Int = 300,
    val profile: String? = null,
)
