/*
 * Queries a Terraform module registry over HTTP. search and manual build request paths; get sends
 * them and turns unreachable hosts and non-200 answers into WorkspaceException with a status.
 * Versions orders version strings and checks constraints so manual can pick the newest allowed
 * version. The base address is read on every request.
 */
package com.altatix.diagram.infra

import com.altatix.client.Json
import com.altatix.client.response.ModuleField
import com.altatix.client.response.ModuleManual
import com.altatix.client.response.RegistryModule
import com.altatix.client.response.RegistryModules
import com.altatix.workspace.WorkspaceException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import tools.jackson.databind.JsonNode

/**
 * Module search and manuals from a Terraform registry (its /v1/modules API). The registry is
 * the public one unless the wtfcode.terraform.registry property or WTFCODE_TERRAFORM_REGISTRY names another.
 */
class ModuleRegistry {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * A system property wins over the environment variable; a trailing '/' is dropped before
     * /v1/modules is added.
     */
    private fun base() = (System.getProperty("wtfcode.terraform.registry") ?: System.getenv("WTFCODE_TERRAFORM_REGISTRY")
        ?: "https://registry.terraform.io").trimEnd('/') + "/v1/modules"

    fun search(query: String, provider: String, offset: String): RegistryModules {
        if (query.isBlank()) throw WorkspaceException(400, "Give a search text")
        // Blank parameters are left out and values are URL-encoded: query vpc, a blank provider
        // and offset 20 give q=vpc&offset=20.
        val params = listOf("q" to query, "provider" to provider, "offset" to offset).filter { it.second.isNotBlank() }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8)}" }
        val answer = get("/search?$params")
        // Missing text fields become "" and missing downloads 0; the next offset is kept only when
        // it is a number, otherwise null.
        return RegistryModules(
            answer["modules"].toList().map { RegistryModule(it.text("id"), "${it.text("namespace")}/${it.text("name")}/${it.text("provider")}", it.text("version"), it.text("description"), it["downloads"]?.asLong() ?: 0) },
            answer["meta"]?.get("next_offset")?.takeIf { it.isNumber }?.asInt(),
        )
    }

    /** The newest version of [source] meeting [constraint], its inputs and outputs, and whether [installed] is older. */
    fun manual(source: String, constraint: String, installed: String): ModuleManual {
        // A '//' subfolder is dropped, so ns/name/prov//modules/x gives ns/name/prov, which must
        // then have three parts.
        val path = source.substringBefore("//").trim('/')
        if (path.split('/').size != 3) throw WorkspaceException(400, "A registry source reads namespace/name/provider")
        // Versions of every entry are pooled and sorted newest first, so the first one meeting the
        // constraint is the newest allowed; an empty constraint takes the newest.
        val versions = get("/$path/versions")["modules"].toList().flatMap { m -> m["versions"].toList().map { it.text("version") } }
            .sortedWith(Versions).reversed()
        val version = versions.firstOrNull { Versions.meets(it, constraint) }
            ?: throw WorkspaceException(404, "No version of $path meets \"$constraint\"")
        val root = get("/$path/$version")["root"]
        fun fields(name: String) = root[name]?.toList()?.map {
            ModuleField(it.text("name"), it["type"]?.asString(), it.text("description"), it["required"]?.asBoolean() ?: false)
        }.orEmpty()
        // Outdated only when an installed version is given and is older than the chosen version,
        // not the newest overall.
        return ModuleManual(path, version, versions, installed.ifBlank { null },
            installed.isNotBlank() && Versions.compare(installed, version) < 0, fields("inputs"), fields("outputs"), root.text("readme"))
    }

    private fun get(path: String): JsonNode {
        val response = try {
            http.send(HttpRequest.newBuilder(URI(base() + path)).timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: java.io.IOException) {
            throw WorkspaceException(502, "The module registry cannot be reached: ${e.message}")
        }
        // Any other non-200 answer becomes a 502 naming its status.
        if (response.statusCode() == 404) throw WorkspaceException(404, "The registry has no such module")
        if (response.statusCode() != 200) throw WorkspaceException(502, "The module registry answered ${response.statusCode()}")
        return Json.mapper.readTree(response.body())
    }

    /**
     * Missing fields and JSON null fields both give "".
     */
    private fun JsonNode.text(name: String) = get(name)?.takeIf { !it.isNull }?.asString().orEmpty()

    /** Dotted version order and Terraform's version constraints (=, !=, >, >=, <, <=, ~>). */
    private object Versions : Comparator<String> {
        // v1.2.3-beta gives [1, 2, 3]: the v and the pre-release suffix are dropped, and a
        // non-numeric part counts as 0.
        private fun parts(v: String) = v.trim().removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

        override fun compare(a: String, b: String): Int {
            val x = parts(a)
            val y = parts(b)
            // Missing parts count as 0, so 1.2 equals 1.2.0.
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        fun meets(version: String, constraint: String): Boolean = constraint.split(',').map { it.trim() }.filter { it.isNotEmpty() }.all { rule ->
            val op = Regex("^(~>|>=|<=|!=|=|>|<)?\\s*(.+)$").find(rule) ?: return@all false
            // A rule with = or with no operator needs an equal version.
            val want = op.groupValues[2]
            val c = compare(version, want)
            when (op.groupValues[1]) {
                ">=" -> c >= 0
                "<=" -> c <= 0
                ">" -> c > 0
                "<" -> c < 0
                "!=" -> c != 0
                // ~> allows the last given part to rise: ~> 1.2 is >= 1.2, < 2.0.
                "~>" -> {
                    val p = parts(want)
                    // Drops the last part when there are several, then raises the new last one: ~>
                    // 1.2.3 allows up to below 1.3, ~> 1.2 below 2, and ~> 1 below 2 as well.
                    val top = (p.dropLast(1).ifEmpty { p }).toMutableList().also { it[it.size - 1]++ }
                    c >= 0 && compare(version, top.joinToString(".")) < 0
                }
                else -> c == 0
            }
        }
    }
}
