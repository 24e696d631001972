/*
 * Manages AWS connections by running the AWS CLI under each connection's stored profile, keeping
 * the connections, the last full inventory per connection and an activity log as JSON files.
 * Account calls go through call, which looks up the connection's profile, and then the private
 * aws, which runs Cli.aws and logs the outcome, so an unknown id is refused with 404 before any
 * CLI runs. The mutex guards each read-modify-write of the connections and activity files; kotlinx
 * Mutex is not reentrant, so code holding it must not call aws or log.
 */
package com.altatix.cloud

import com.altatix.assistant.JsonFiles
import com.altatix.client.Json
import com.altatix.client.request.cloud.*
import com.altatix.client.response.cloud.*
import com.altatix.cloud.xray.XRayReader
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import kotlin.io.path.readText
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/**
 * AWS accounts reached through the AWS CLI and its profiles; the connections, the last inventory
 * of each and a log of what was asked are kept as JSON under [dir].
 */
class CloudManager(dir: Path) {
    private val files = JsonFiles(dir)
    private val lock = Mutex()

    /** The profiles of the local AWS config, which the connect dialog offers. */
    fun discover(): List<CloudProfile> {
        // AWS_CONFIG_FILE overrides ~/.aws/config, as it does for the AWS CLI.
        val config = System.getenv("AWS_CONFIG_FILE")?.let { Path.of(it) }
            ?: Path.of(System.getProperty("user.home"), ".aws", "config")
        if (!Files.isRegularFile(config)) return emptyList()
        // Sections are [default] and [profile NAME]; others (sso-session …) are not profiles.
        return config.readText().split(Regex("(?m)^\\s*\\[")).drop(1).mapNotNull { part ->
            val header = part.substringBefore(']').trim()
            // Example: "default" stays default, "profile dev" gives dev, and "sso-session corp"
            // gives null, which mapNotNull drops.
            val name = if (header == "default") header else header.takeIf { it.startsWith("profile ") }?.removePrefix("profile ")?.trim()
            // Only lines with = count, both sides trimmed; a later duplicate key wins.
            val values = part.substringAfter(']').lines().filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            // sso is true when any key begins with sso_, such as sso_start_url.
            name?.let { CloudProfile(it, values["region"], values.keys.any { k -> k.startsWith("sso_") }) }
        }
    }

    /**
     * Read from disk on every call; there is no copy held in memory.
     */
    fun connections(): List<CloudConnectionResponse> = files.read(CONNECTIONS, LIST) { emptyList() }

    /** Adds a connection once its profile proves who it is. */
    suspend fun connect(request: CloudConnectRequest): CloudConnectionResponse {
        if (request.provider != "aws") throw CloudException(400, "Only AWS connections are supported.")
        if (request.profile.isBlank()) throw CloudException(400, "Say which AWS profile to use.")
        // The identity check runs before anything is saved, so a profile that cannot sign in fails
        // with the CLI's error and leaves no connection; the empty id leaves that log entry
        // without a connection.
        val account = identity(request.profile, "")
        // The name falls back to the profile, and regions to the profile's config region, or to
        // none when it has none.
        val connection = CloudConnectionResponse(
            UUID.randomUUID().toString(), request.name.ifBlank { request.profile }, "aws", request.profile, account,
            request.regions.ifEmpty { listOfNotNull(discover().firstOrNull { it.profile == request.profile }?.region) },
        )
        // connections() is read inside the lock, so two connects at once both end up in the file.
        lock.withLock { files.write(CONNECTIONS, connections() + connection) }
        return connection
    }

    suspend fun check(id: String): Map<String, Any?> {
        val connection = connection(id)
        // connection(id) sits outside the try, so an unknown id still throws 404, while a failing
        // CLI call becomes ok false with its message.
        return try {
            mapOf("id" to id, "ok" to true, "account" to identity(connection.profile, id))
        } catch (e: CloudException) {
            mapOf("id" to id, "ok" to false, "error" to e.message)
        }
    }

    suspend fun remove(id: String): List<CloudConnectionResponse> = lock.withLock {
        // The lookup throws 404 for an unknown id before anything is deleted; the kept inventory
        // goes too, and the remaining connections are returned.
        connection(id)
        files.delete("inventory-$id.json")
        connections().filter { it.id != id }.also { files.write(CONNECTIONS, it) }
    }

    /** Signs the profile in through the CLI's SSO login, then checks it. */
    suspend fun signIn(request: CloudSignInRequest): Map<String, Any?> {
        // The connection is looked up only when no profile is given, so a named profile can be
        // signed in before any connection uses it.
        val profile = request.profile.ifBlank { connection(request.id).profile }
        // The login's result is an empty object and is dropped; the identity check after it proves
        // the login worked.
        aws(request.id, profile, null, "sso", "login")
        return mapOf("profile" to profile, "signedIn" to true, "account" to identity(profile, request.id))
    }

    /** The tagged resources of a connection, live unless a kept inventory is asked for. */
    suspend fun inventory(id: String, service: String?, region: String?, liveOnly: Boolean): CloudInventory {
        val connection = connection(id)
        val name = "inventory-$id.json"
        // A kept inventory is always the whole one, so it is narrowed here by service and region
        // and marked cached.
        if (!liveOnly) files.read(name, object : TypeReference<CloudInventory?>() {}) { null }?.let { kept ->
            return kept.copy(cached = true, resources = kept.resources.filter { r ->
                (service == null || r.service == service) && (region == null || r.region == region)
            })
        }
        // Example: region eu-west-1 gives one call there; no region with connection regions
        // us-east-1 and eu-west-1 gives two calls whose resources are joined; no regions at all
        // gives one call with null, which leaves --region off.
        val regions = listOfNotNull(region).ifEmpty { connection.regions }.ifEmpty { listOf(null) }
        val resources = regions.flatMap { r ->
            val args = listOf("resourcegroupstaggingapi", "get-resources") +
                (service?.let { listOf("--resource-type-filters", it) } ?: emptyList())
            call(id, r, args)["ResourceTagMappingList"].values().map { resource(it) }
        }
        val inventory = CloudInventory(id, System.currentTimeMillis(), false, resources)
        // Only the whole inventory is kept, so a cached read can still be narrowed.
        if (service == null && region == null) files.write(name, inventory)
        return inventory
    }

    suspend fun metrics(request: CloudMetricsRequest): CloudMetrics {
        val (from, to) = window(request.from, request.to)
        val dimensions = request.dimensions.map { (k, v) -> "Name=$k,Value=$v" }
        // Dimensions go as Name=key,Value=value, e.g. Name=FunctionName,Value=my-fn, and
        // --dimensions is left off when there are none; times go as ISO-8601 instants.
        val args = listOf(
            "cloudwatch", "get-metric-statistics", "--namespace", request.namespace, "--metric-name", request.metric,
            "--start-time", from.toString(), "--end-time", to.toString(), "--period", "${request.period}",
            "--statistics", request.stat,
        ) + (if (dimensions.isEmpty()) emptyList() else listOf("--dimensions") + dimensions)
        // Each value is read from the field named by the statistic, so Average reads Average;
        // sorting puts points oldest first whatever order the CLI returns.
        val points = call(request.id, request.region, args)["Datapoints"].values()
            .map { CloudPoint(Instant.parse(it["Timestamp"].asString()).toEpochMilli(), it[request.stat].asDouble()) }
            .sortedBy { it.at }
        return CloudMetrics(request.metric, request.stat, points)
    }

    suspend fun logs(request: CloudLogsRequest): List<CloudLogEvent> {
        val (from, to) = window(request.from, request.to)
        // Times go as epoch milliseconds here; a blank filter sends no --filter-pattern.
        val args = listOf(
            "logs", "filter-log-events", "--log-group-name", request.group,
            "--start-time", "${from.toEpochMilli()}", "--end-time", "${to.toEpochMilli()}", "--limit", "${request.limit}",
        ) + (request.filter?.takeIf { it.isNotBlank() }?.let { listOf("--filter-pattern", it) } ?: emptyList())
        return call(request.id, request.region, args)["events"].values()
            .map { CloudLogEvent(it["timestamp"].asLong(), it["logStreamName"].asString(), it["message"].asString()) }
    }

    /** Cost Explorer's costs of the period, grouped by one dimension, largest first. */
    suspend fun breakdown(request: CloudBreakdownRequest): CloudBreakdown {
        // No region is sent; from and to go into Start and End as given, in monthly buckets.
        val result = call(request.id, null, listOf(
            "ce", "get-cost-and-usage", "--time-period", "Start=${request.from},End=${request.to}", "--granularity", "MONTHLY",
            "--metrics", "UnblendedCost", "--group-by", "Type=DIMENSION,Key=${request.by}",
        ))
        // Groups of every month are merged by their first key and their string amounts summed:
        // 1.50 in one month and 2.00 in the next give one cost of 3.50.
        val costs = result["ResultsByTime"].flatMap { it["Groups"] }
            .map { it["Keys"][0].asString() to it["Metrics"]["UnblendedCost"] }
            .groupBy({ it.first }, { it.second })
            .map { (key, amounts) -> CloudCost(key, amounts.sumOf { it["Amount"].asString().toDouble() }, amounts.first()["Unit"].asString()) }
            .sortedByDescending { it.amount }
        return CloudBreakdown(request.by, request.from, request.to, costs)
    }

    /** One level of an S3 bucket: its folders, then its objects. */
    suspend fun browse(request: CloudBrowseRequest): CloudListing {
        // The / delimiter keeps the answer to one level, folding deeper keys into CommonPrefixes.
        val result = call(request.id, request.region, listOf("s3api", "list-objects-v2", "--bucket", request.bucket, "--prefix", request.prefix, "--delimiter", "/"))
        // Either list may be absent from the answer and then counts as empty.
        val folders = result["CommonPrefixes"]?.values()?.map { CloudObject(it["Prefix"].asString(), 0, true) }.orEmpty()
        val objects = result["Contents"]?.values()?.map { CloudObject(it["Key"].asString(), it["Size"].asLong(), false) }.orEmpty()
        return CloudListing(request.bucket, request.prefix, folders + objects)
    }

    /** An object's text, cut at [READ_BYTES]; binary objects come back without text. */
    suspend fun read(request: CloudReadRequest): CloudFile {
        val bytes = s3Object(request.id, request.region, request.bucket, request.key)
        // The whole object is read, but only its first READ_BYTES are decoded, and decodeToString
        // replaces malformed bytes rather than throwing.
        val head = bytes.copyOf(minOf(bytes.size, READ_BYTES))
        // A NUL character anywhere in that head marks the object binary and drops the text.
        val text = head.decodeToString().takeUnless { '\u0000' in it }
        // Example: a 300000-byte object gives 262144 bytes of text and truncated true.
        return CloudFile(request.key, bytes.size.toLong(), text, bytes.size > READ_BYTES)
    }

    /** The latest calls made to the clouds, newest first. */
    fun activity(limit: Int): List<CloudActivity> = activityLog().reversed().take(limit.coerceAtLeast(0))

    /** The resources of a Terraform state, from a local file or from S3. */
    suspend fun terraformState(request: TerraformStateRequest): TerraformState {
        // A bucket wins over a path, and the object is fetched with no region.
        val text = when {
            request.bucket.isNotBlank() ->
                s3Object(request.id, null, request.bucket, request.key).decodeToString()
            // A path must name an existing regular file; otherwise, or with neither given, the
            // answer is 404.
            request.path.isNotBlank() && Files.isRegularFile(Path.of(request.path)) -> Path.of(request.path).readText()
            else -> throw CloudException(404, "There is no Terraform state at that place.")
        }
        // Any parse failure becomes 422 with the parser's message.
        val state = try {
            Json.mapper.readTree(text)
        } catch (e: Exception) {
            throw CloudException(422, "That is not a Terraform state: ${e.message}")
        }
        // Each instance becomes one TerraformResource sharing the address; e.g. type aws_s3_bucket
        // and name logs in module.net give module.net.aws_s3_bucket.logs. No resources array gives
        // an empty list.
        val resources = state["resources"]?.flatMap { r ->
            val address = listOfNotNull(r["module"]?.asString(), r["type"].asString(), r["name"].asString()).joinToString(".")
            // A missing provider becomes empty, and a null attributes conversion an empty map.
            r["instances"].values().map { TerraformResource(address, r["type"].asString(), r["name"].asString(), r["provider"]?.asString().orEmpty(),
                Json.mapper.convertValue(it["attributes"], object : TypeReference<Map<String, Any?>>() {}) ?: emptyMap()) }
        }.orEmpty()
        // A missing version reads as 0 and a missing terraform_version as null.
        return TerraformState(state["version"]?.asInt() ?: 0, state["terraform_version"]?.asString(), resources)
    }

    /** A reader of the connection's X-Ray traces. */
    fun xray(connection: String): XRayReader {
        // Checking the id here refuses an unknown connection when the reader is made, not on its
        // first call.
        connection(connection)
        // Each reader call runs aws xray with its arguments through call, so it uses the
        // connection's profile and is logged.
        return XRayReader { region, args -> call(connection, region, listOf("xray") + args) }
    }

    private fun connection(id: String): CloudConnectionResponse =
        connections().firstOrNull { it.id == id } ?: throw CloudException(404, "There is no cloud connection $id.")

    private suspend fun identity(profile: String, id: String): String =
        aws(id, profile, null, "sts", "get-caller-identity")["Account"].asString()

    private suspend fun s3Object(id: String, region: String?, bucket: String, key: String): ByteArray {
        // get-object writes the body to the file named last and prints only metadata, so the body
        // is read back from a temp file, which finally deletes even when the call fails.
        val file = Files.createTempFile("wtfcode-s3", ".bin")
        try {
            call(id, region, listOf("s3api", "get-object", "--bucket", bucket, "--key", key, file.toString()))
            return Files.readAllBytes(file)
        } finally {
            Files.deleteIfExists(file)
        }
    }

    private suspend fun call(id: String, region: String?, args: List<String>) = aws(id, connection(id).profile, region, *args.toTypedArray())

    // Each call is logged, failed or not, so the activity view shows what the app did in the account.
    private suspend fun aws(id: String, profile: String, region: String?, vararg args: String): JsonNode {
        // action is the first two arguments, e.g. s3api get-object; success logs the region, or
        // empty without one, and failure logs the message before rethrowing.
        val action = args.take(2).joinToString(" ")
        return try {
            Cli.aws(profile, region, *args).also { log(CloudActivity(System.currentTimeMillis(), id, action, true, region.orEmpty())) }
        } catch (e: CloudException) {
            log(CloudActivity(System.currentTimeMillis(), id, action, false, e.message))
            throw e
        }
    }

    private fun activityLog(): List<CloudActivity> = files.read(ACTIVITY, object : TypeReference<List<CloudActivity>>() {}) { emptyList() }

    /**
     * takeLast keeps the newest ACTIVITY_KEPT entries, dropping the oldest.
     */
    private suspend fun log(entry: CloudActivity) = lock.withLock { files.write(ACTIVITY, (activityLog() + entry).takeLast(ACTIVITY_KEPT)) }

    private fun resource(node: JsonNode): CloudResource {
        val arn = node["ResourceARN"].asString()
        // limit 6 keeps any colons of the resource part together in the sixth piece.
        val parts = arn.split(':', limit = 6)
        val tags = node["Tags"]?.associate { it["Key"].asString() to it["Value"].asString() }.orEmpty()
        // Example: arn:aws:lambda:us-east-1:111122223333:function:my-fn gives lambda, us-east-1
        // and my-fn; arn:aws:s3:::logs gives s3, an empty region and logs; an ec2 resource ending
        // instance/i-0abc gives i-0abc.
        return CloudResource(arn, parts.getOrElse(2) { "" }, parts.getOrElse(3) { "" }, parts.getOrElse(5) { "" }.substringAfterLast('/').substringAfterLast(':'), tags)
    }

    private fun window(from: Long?, to: Long?): Pair<Instant, Instant> {
        val end = to?.let { Instant.ofEpochMilli(it) } ?: Instant.now()
        // A missing end means now and a missing start one hour before the end, so with neither
        // given the window is the last hour.
        return (from?.let { Instant.ofEpochMilli(it) } ?: end.minusSeconds(3600)) to end
    }

    private companion object {
        const val CONNECTIONS = "connections.json"
        const val ACTIVITY = "activity.json"
        const val ACTIVITY_KEPT = 1000
        /**
         * 256 KiB, the most text read returns for one object.
         */
        const val READ_BYTES = 256 * 1024
        val LIST = object : TypeReference<List<CloudConnectionResponse>>() {}
    }
}
