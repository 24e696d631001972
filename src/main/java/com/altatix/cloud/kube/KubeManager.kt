/*
 * Runs kubectl, and the AWS CLI for EKS, as child processes. These list kubeconfig contexts,
 * describe objects, read and follow container logs, and poll object listings. Every kubectl call
 * names its context explicitly. An optional AWS profile is passed as AWS_PROFILE in the child's
 * environment, so an exec sign-in that reads it uses that profile. One-shot calls go through
 * Cli.run. follow keeps one kubectl process open and streams its lines, while watch polls on a
 * timer and emits only when the listing differs.
 */
package com.altatix.cloud.kube

import com.altatix.client.Json
import com.altatix.client.request.kube.*
import com.altatix.client.response.kube.*
import com.altatix.cloud.Cli
import com.altatix.cloud.CloudException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.runInterruptible

/** Kubernetes clusters through kubectl and the user's kubeconfig; EKS contexts are added with the AWS CLI. */
class KubeManager(private val watchMillis: Long = 2_000) {

    suspend fun contexts(): List<KubeContextResponse> {
        // Blank output is read as an empty object, which yields an empty list.
        val config = Json.mapper.readTree(Cli.run(listOf(Cli.kubectl(), "config", "view", "-o", "json")).ifBlank { "{}" })
        val current = config["current-context"]?.asString()
        // An EKS user signs in through `aws eks get-token`, whose AWS_PROFILE is the profile to suggest.
        val profiles = config["users"]?.associate { u ->
            u["name"].asString() to u["user"]?.get("exec")?.get("env")?.firstOrNull { it["name"]?.asString() == "AWS_PROFILE" }?.get("value")?.asString()
        }.orEmpty()
        return config["contexts"]?.values()?.map { c ->
            val context = c["context"]
            KubeContextResponse(
                c["name"].asString(), context?.get("cluster")?.asString().orEmpty(), context?.get("namespace")?.asString(),
                c["name"].asString() == current, profiles[context?.get("user")?.asString()],
            )
        }.orEmpty()
    }

    suspend fun describe(request: KubeDescribeRequest): Map<String, String> {
        if (request.context.isBlank() || request.name.isBlank()) throw CloudException(400, "Say which context and object.")
        // A blank namespace adds no -n flag, so kubectl falls back to the context's default.
        val text = kubectl(request.context, request.profile, "describe", request.kind, request.name, *namespace(request.namespace))
        return mapOf("text" to text)
    }

    /** Writes the cluster's context into the kubeconfig through `aws eks update-kubeconfig`, then lists the contexts. */
    suspend fun addEks(request: KubeAddEksRequest): List<KubeContextResponse> {
        if (request.cluster.isBlank() || request.region.isBlank()) throw CloudException(400, "Say which EKS cluster and region.")
        Cli.aws(request.profile, request.region, "eks", "update-kubeconfig", "--name", request.cluster)
        // Contexts are read again so the newly written one appears in the result.
        return contexts()
    }

    suspend fun logs(request: KubeLogsRequest): List<KubeLogLine> =
        kubectl(request.context, request.profile, *logArgs(request.namespace, request.pod, request.container, request.tail))
            .lines().filter { it.isNotEmpty() }.map { line(it) }

    /** Follows a container's log, a batch of lines at a time, until kubectl ends. */
    fun follow(context: String, namespace: String, pod: String, container: String, tail: Int, profile: String?): Flow<List<KubeLogLine>> = channelFlow {
        val process = Cli.start(listOf(Cli.kubectl(), "--context", context) + logArgs(namespace, pod, container, tail) + "-f", env(profile))
        // Stderr is collected in the background so its text is ready for the error if kubectl
        // exits non-zero.
        val errors = async(Dispatchers.IO) { process.errorStream.readAllBytes().decodeToString().trim() }
        // Reading runs beside this coroutine, so a closed socket ends kubectl here rather than waiting on its pipe.
        val lines = launch(Dispatchers.IO) { process.inputReader().lineSequence().forEach { trySendBlocking(listOf(line(it))) } }
        try {
            lines.join()
            // Waits for the reader to reach the end of output, then for the exit code. A non-zero
            // code becomes a 502 carrying kubectl's stderr, or the code itself when stderr was
            // empty.
            if (runInterruptible { process.waitFor() } != 0) {
                throw CloudException(502, errors.await().ifBlank { "kubectl logs ended with ${process.exitValue()}." })
            }
        } finally {
            // Runs on every exit, including cancellation by the collector, so stopping the flow
            // also stops kubectl.
            process.destroy()
        }
    }.flowOn(Dispatchers.IO)

    /** The objects of one kind, sent again whenever the listing changes. */
    fun watch(context: String, kind: String, namespace: String?, profile: String?): Flow<List<KubeObject>> = flow {
        // distinctUntilChanged drops a poll whose list equals the previous one, comparing the
        // objects field by field. A kubectl or parse failure ends the flow.
        while (true) {
            // With no namespace, the listing spans all namespaces through -A.
            val list = Json.mapper.readTree(kubectl(context, profile, "get", kind, *namespace(namespace).ifEmpty { arrayOf("-A") }, "-o", "json"))
            emit(list["items"].values().map { o ->
                val meta = o["metadata"]
                // Status is the phase when the status has one, otherwise the ready replica count
                // such as 3 ready, otherwise empty.
                val status = o["status"]?.let { s -> s["phase"]?.asString() ?: s["readyReplicas"]?.let { "${it.asInt()} ready" } } ?: ""
                KubeObject(o["kind"]?.asString() ?: kind, meta["name"].asString(), meta["namespace"]?.asString(), status, meta["creationTimestamp"]?.asString())
            })
            delay(watchMillis)
        }
    }.distinctUntilChanged()

    private suspend fun kubectl(context: String, profile: String?, vararg args: String): String =
        Cli.run(listOf(Cli.kubectl(), "--context", context) + args, env(profile))

    /**
     * A blank or null profile leaves the child's environment unchanged.
     */
    private fun env(profile: String?) = profile?.takeIf { it.isNotBlank() }?.let { mapOf("AWS_PROFILE" to it) } ?: emptyMap()

    private fun namespace(namespace: String?) = namespace?.takeIf { it.isNotBlank() }?.let { arrayOf("-n", it) } ?: emptyArray()

    private fun logArgs(namespace: String, pod: String, container: String, tail: Int) =
        arrayOf("logs", pod, "-n", namespace, "-c", container, "--tail=$tail", "--timestamps")

    // With --timestamps each line starts with its RFC 3339 time.
    private fun line(text: String): KubeLogLine {
        // The text before the first space is parsed as an Instant. If that fails, the whole line
        // is kept and stamped with the current time.
        val at = runCatching { Instant.parse(text.substringBefore(' ')).toEpochMilli() }.getOrNull()
        return if (at != null) KubeLogLine(at, text.substringAfter(' ')) else KubeLogLine(System.currentTimeMillis(), text)
    }
}
