/*
 * Converts between collection v2.1 JSON and the client's own request types. read parses the text
 * into an ApiCollection: the local walk flattens folders, and each request node goes through
 * request and the node form of auth. collection and environment go the other way, building plain
 * maps and lists that Jackson pretty-prints. The two auth overloads mirror each other, so bearer
 * and basic round-trip, while any other type is dropped on read and written as noauth.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiAuth
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import tools.jackson.databind.JsonNode

/** Postman collection v2.1 and environment files, read and written. */
internal object Postman {
    private const val SCHEMA = "https://schema.getpostman.com/json/collection/v2.1.0/collection.json"

    /**
     * Text that does not parse, or whose root lacks an item field, is refused with 400. An empty
     * item array passes and gives a collection with no requests.
     */
    fun read(text: String): ApiCollection {
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull()?.takeIf { it.has("item") }
            ?: throw ApiClientException(400, "This is not a Postman collection.")
        val requests = mutableListOf<ApiClientSend>()
        // Folders nest items; their requests are listed in order.
        fun walk(items: JsonNode) {
            // An item with its own item field is a folder even if it also has a request. Items
            // with neither are skipped.
            items.forEach { item ->
                if (item.has("item")) walk(item.path("item"))
                else item.path("request").takeIf { !it.isMissingNode }?.let { requests += request(item.path("name").asString(""), it) }
            }
        }
        walk(root.path("item"))
        return ApiCollection(
            name = root.path("info").path("name").asString("Postman collection"),
            requests = requests,
            variables = root.path("variable").associate { it.path("key").asString("") to it.path("value").asString("") },
            auth = auth(root.path("auth")),
        )
    }

    /**
     * listOfNotNull drops an absent body or auth before toMap, so those keys are left out rather
     * than written as null. An unnamed request is titled by method and URL, e.g. "GET /users".
     */
    fun collection(name: String, requests: List<ApiClientSend>, variables: Map<String, String>, auth: ApiAuth?): String =
        Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
            listOfNotNull(
                "info" to mapOf("name" to name, "schema" to SCHEMA),
                "item" to requests.map { r ->
                    mapOf(
                        "name" to (r.name ?: "${r.method} ${r.url}"),
                        "request" to listOfNotNull(
                            "method" to r.method.uppercase(),
                            "header" to r.headers.map { mapOf("key" to it.key, "value" to it.value) },
                            "url" to mapOf("raw" to r.url),
                            r.body?.let { "body" to mapOf("mode" to "raw", "raw" to it) },
                            r.auth?.let { "auth" to auth(it) },
                        ).toMap(),
                    )
                },
                "variable" to variables.map { mapOf("key" to it.key, "value" to it.value) },
                auth?.let { "auth" to auth(it) },
            ).toMap()
        )

    fun environment(environment: ApiEnvironment): String = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
        mapOf(
            "name" to environment.name,
            "values" to environment.values.map { mapOf("key" to it.key, "value" to it.value, "enabled" to true) },
            "_postman_variable_scope" to "environment",
        )
    )

    private fun request(name: String, node: JsonNode): ApiClientSend {
        // The URL may be a plain string or an object. From an object only its raw form is read,
        // and it is empty when raw is absent.
        val url = node.path("url").let { if (it.isString) it.asString() else it.path("raw").asString("") }
        return ApiClientSend(
            method = node.path("method").asString("GET"),
            url = url,
            headers = node.path("header").filter { !it.path("disabled").asBoolean(false) }
                .associate { it.path("key").asString("") to it.path("value").asString("") },
            body = node.path("body").path("raw").takeIf { it.isString }?.asString(),
            auth = auth(node.path("auth")),
            name = name.ifBlank { null },
        )
    }

    /**
     * The credentials sit in an array named after the type, e.g. type bearer is read from the
     * bearer array's token entry. A missing node gives type "" and null.
     */
    private fun auth(node: JsonNode): ApiAuth? {
        val type = node.path("type").asString("").lowercase()
        val values = node.path(type).associate { it.path("key").asString("") to it.path("value").asString("") }
        return when (type) {
            "bearer" -> ApiAuth("bearer", token = values["token"])
            "basic" -> ApiAuth("basic", username = values["username"], password = values["password"])
            else -> null
        }
    }

    /**
     * Absent credentials are written as empty strings.
     */
    private fun auth(auth: ApiAuth): Map<String, Any> = when (auth.type.lowercase()) {
        "bearer" -> mapOf("type" to "bearer", "bearer" to listOf(mapOf("key" to "token", "value" to auth.token.orEmpty())))
        "basic" -> mapOf("type" to "basic", "basic" to listOf(
            mapOf("key" to "username", "value" to auth.username.orEmpty()),
            mapOf("key" to "password", "value" to auth.password.orEmpty()),
        ))
        else -> mapOf("type" to "noauth")
    }
}
