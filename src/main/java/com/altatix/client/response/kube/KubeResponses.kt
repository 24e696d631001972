/*
 * Values of the cluster view: kubeconfig contexts, objects with kind, namespace, status and
 * creation, and timestamped log lines.
 */
package com.altatix.client.response.kube

/** A kubeconfig context; [suggestedProfile] is the AWS profile its credentials sign in with, if any. */
data class KubeContextResponse(val name: String, val cluster: String, val namespace: String?, val current: Boolean, val suggestedProfile: String?)

data class KubeObject(val kind: String, val name: String, val namespace: String?, val status: String, val created: String?)

data class KubeLogLine(val at: Long, val text: String)
