/*
 * Reads one file's text into plain maps and lists ready to serialize, keeping no state between
 * calls beyond the shared YAML reader. Compose files and package or composer manifests go through
 * tree, which turns any parse failure into a 422. The other readers scan lines with regexes.
 * config reuses DataTrees.entries and masks a value when its key matches SECRET. Line numbers in
 * the answers are one-based.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileText
import com.altatix.codemap.datatree.DataTrees
import com.altatix.http.HttpError
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** One reader per kind of file the file views picture; each answers a plain JSON shape. */
class FileViews {
    private val yaml = YAMLMapper()

    /**
     * The YAML reader also accepts JSON, so package.json and composer.json pass through here.
     */
    private fun tree(text: FileText): JsonNode = try {
        yaml.readTree(text.text)
    } catch (e: Exception) {
        throw HttpError(422, "This file does not parse: ${e.message?.lineSequence()?.first()}")
    }

    /**
     * Flattens the different Compose spellings into names: list items become their text, a mapping
     * gives its keys (environment: {A: 1} gives ["A"]), a lone scalar becomes a one-item list, and
     * a missing or null node gives an empty list.
     */
    private fun JsonNode.strings(): List<String> = when {
        isArray -> toList().map { it.asString() }
        isObject -> propertyNames().toList()
        isMissingNode || isNull -> emptyList()
        else -> listOf(asString())
    }

    fun compose(text: FileText): Map<String, Any?> {
        val root = tree(text)
        // A missing services node has no properties, so such a file answers an empty list. build
        // takes context from its mapping form or the string itself. Environment keeps only the
        // names before '=', so "KEY=value" items never expose their values.
        val services = root.path("services").properties().map { (name, s) ->
            mapOf(
                "name" to name,
                "image" to s.path("image").asString(null),
                "build" to s.path("build").let { if (it.isObject) it.path("context").asString(null) else it.asString(null) },
                "ports" to s.path("ports").strings(),
                "dependsOn" to s.path("depends_on").strings(),
                "volumes" to s.path("volumes").strings(),
                "environment" to s.path("environment").strings().map { it.substringBefore('=') },
            )
        }
        // Top-level volumes and networks also go through strings, so the mapping form gives their
        // keys.
        return mapOf("services" to services, "volumes" to root.path("volumes").strings(), "networks" to root.path("networks").strings())
    }

    /** Key-value settings; values of keys that look secret are hidden. */
    fun config(text: FileText): Map<String, Any?> = mapOf(
        "entries" to DataTrees.entries(text.text).map {
            // The pattern matches anywhere in the key, so "DB_PASSWORD" and "GITHUB_TOKEN" are
            // masked; the secret flag lets the view tell a masked value from one that really is
            // dots.
            val secret = SECRET.containsMatchIn(it.key)
            mapOf("section" to it.section, "key" to it.key, "value" to if (secret) "••••" else it.value, "secret" to secret, "line" to it.line)
        },
    )

    fun dependencies(text: FileText): Map<String, Any?> {
        // The parser is chosen by the lowercased base name; an unrecognized name falls to the
        // requirements and Gemfile reader.
        val name = text.path.substringAfterLast('/').lowercase()
        val deps = mutableListOf<Map<String, String?>>()
        // The local helper appends to deps, so entries keep the order in which they were found.
        fun add(dep: String, version: String?, scope: String) { deps += mapOf("name" to dep, "version" to version, "scope" to scope) }
        when {
            name == "package.json" || name == "composer.json" -> {
                val root = tree(text)
                // Both manifests share one key list; a key absent from the file adds nothing, and
                // each key maps to scope main, dev or peer.
                for ((key, scope) in listOf("dependencies" to "main", "require" to "main", "devDependencies" to "dev", "require-dev" to "dev", "peerDependencies" to "peer")) {
                    root.path(key).properties().forEach { (dep, v) -> add(dep, v.asString(), scope) }
                }
            }
            // The lazy match stops at the first closing tag, so each dependency block is read on
            // its own; tag takes the first match inside it, and scope defaults to "compile".
            name == "pom.xml" -> Regex("<dependency>(.*?)</dependency>", RegexOption.DOT_MATCHES_ALL).findAll(text.text).forEach { m ->
                fun tag(t: String) = Regex("<$t>([^<]*)</$t>").find(m.groupValues[1])?.groupValues?.get(1)
                add("${tag("groupId")}:${tag("artifactId")}", tag("version"), tag("scope") ?: "compile")
            }
            // This matches both "require mod v1" lines and bare lines inside a require block; the
            // module path must contain a dot and the version must start with v, so
            // "\tgolang.org/x/net v0.1.0 // indirect" gives golang.org/x/net and v0.1.0.
            name == "go.mod" -> Regex("^\\s*(?:require\\s+)?([\\w./-]+\\.[\\w./-]+)\\s+(v[^\\s]+)", RegexOption.MULTILINE).findAll(text.text)
                .forEach { add(it.groupValues[1], it.groupValues[2], "main") }
            name == "cargo.toml" || name == "pyproject.toml" -> {
                // scope is the current header text when it contains "dependencies"
                // ([dependencies], [dev-dependencies]); otherwise it is null, and lines are
                // skipped until the next header.
                var scope: String? = null
                // The version is the raw text after '=' with double quotes trimmed, so serde =
                // "1.0" gives 1.0, and an inline table stays as written.
                for (line in text.text.lines().map { it.trim() }) {
                    if (line.startsWith("[")) scope = line.trim('[', ']').takeIf { "dependencies" in it }
                    else if (scope != null && "=" in line) add(line.substringBefore('=').trim(), line.substringAfter('=').trim().trim('"'), scope)
                }
            }
            else -> text.text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() && !it.startsWith("-") }.forEach { line ->
                // requirements.txt and Gemfile style: a name, then an optional version constraint.
                val gem = Regex("^gem\\s+['\"]([^'\"]+)['\"](?:,\\s*['\"]([^'\"]+))?").find(line)
                // A gem line gives the name and its first quoted version. Other Gemfile lines are
                // skipped. Elsewhere the leading name characters form the name and the rest of the
                // line is the constraint: "requests>=2.31" gives "requests" and ">=2.31", and
                // "flask" gives a null version. Text after '#' and lines starting with '-' were
                // already removed.
                if (gem != null) add(gem.groupValues[1], gem.groupValues[2].ifEmpty { null }, "main")
                else if (!name.startsWith("gemfile")) Regex("^([A-Za-z0-9_.\\[\\]-]+)\\s*(.*)$").find(line)?.let { add(it.groupValues[1], it.groupValues[2].ifEmpty { null }, "main") }
            }
        }
        // file reports the lowercased base name used to choose the parser.
        return mapOf("file" to name, "dependencies" to deps)
    }

    fun dockerfile(text: FileText): Map<String, Any?> {
        val stages = mutableListOf<MutableMap<String, Any?>>()
        // Continuation lines join the instruction they continue.
        val lines = text.text.replace(Regex("\\\\\\r?\\n"), " ").lines()
        // i counts lines of the joined text, so after a continuation it runs behind the line
        // numbers of the source file.
        lines.forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            // The op is uppercased so lowercase instructions match; args is everything after the
            // first space, or empty for a bare op.
            val op = line.substringBefore(' ').uppercase()
            val args = line.substringAfter(' ', "").trim()
            if (op == "FROM") {
                // "FROM node:20 AS build" gives from "node:20" and name "build"; the AS match
                // ignores case.
                stages += mutableMapOf("from" to args.substringBefore(' '), "name" to Regex("(?i)\\sAS\\s+(\\S+)").find(args)?.groupValues?.get(1), "instructions" to mutableListOf<Map<String, Any>>())
            }
            // The instruction, FROM included, goes to the last stage; lines before any FROM find
            // no stage and are dropped.
            @Suppress("UNCHECKED_CAST")
            (stages.lastOrNull()?.get("instructions") as MutableList<Map<String, Any>>?)?.add(mapOf("op" to op, "args" to args, "line" to i + 1))
        }
        return mapOf("stages" to stages)
    }

    fun makefile(text: FileText): Map<String, Any?> {
        val targets = mutableListOf<MutableMap<String, Any>>()
        var phony = emptyList<String>()
        text.text.lines().forEachIndexed { i, line ->
            val target = Regex("^([A-Za-z0-9_./%-][^:=\\s]*(?:\\s+[^:=\\s]+)*)\\s*:(?!=)\\s*(.*)$").find(line)
            when {
                // Tab-indented lines are recipe commands of the most recent target.
                line.startsWith("\t") && targets.isNotEmpty() -> @Suppress("UNCHECKED_CAST") (targets.last()["commands"] as MutableList<String>).add(line.trim())
                // This check must come before the target case, since ".PHONY: a" also fits the
                // target pattern; a later .PHONY line replaces the earlier list.
                line.startsWith(".PHONY") -> phony = line.substringAfter(':').trim().split(Regex("\\s+"))
                target != null -> targets += mutableMapOf("name" to target.groupValues[1], "prerequisites" to target.groupValues[2].substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }, "commands" to mutableListOf<String>(), "line" to i + 1)
            }
        }
        // Phony marks are added only at the end, because .PHONY may follow the targets it names.
        return mapOf("targets" to targets.map { it + ("phony" to (it["name"] in phony)) })
    }

    /** server blocks with their listen, names and locations, read by following braces. */
    fun nginx(text: FileText): Map<String, Any?> {
        // Text after '#' is cut from each line, and the rest is split into tokens ending in '{' or
        // ';' or a lone '}'. For example, "server { listen 80; location / { root x; } }" gives
        // "server {", "listen 80;", "location / {", "root x;", "}", "}". stack holds open block
        // headers, and location is the open location map.
        val servers = mutableListOf<MutableMap<String, Any?>>()
        val stack = ArrayDeque<String>()
        var location: MutableMap<String, Any?>? = null
        for (token in Regex("[^{};]+[{;]|}").findAll(text.text.lines().joinToString("\n") { it.substringBefore('#') }).map { it.value.trim() }) {
            if (token == "}") {
                // Closing a location block sends later directives back to the server.
                if (stack.removeLastOrNull()?.startsWith("location") == true) location = null
                continue
            }
            // The final '{' or ';' is dropped before splitting on whitespace.
            val words = token.dropLast(1).trim().split(Regex("\\s+"))
            if (token.endsWith("{")) {
                stack += words.joinToString(" ")
                // Every server block starts a new entry, and later directives go to the last one.
                if (words[0] == "server") servers += mutableMapOf("listen" to mutableListOf<String>(), "names" to mutableListOf<String>(), "locations" to mutableListOf<Map<String, Any?>>())
                // A location outside any server is ignored.
                if (words[0] == "location" && servers.isNotEmpty()) {
                    location = mutableMapOf("path" to words.drop(1).joinToString(" "))
                    @Suppress("UNCHECKED_CAST") (servers.last()["locations"] as MutableList<Map<String, Any?>>).add(location)
                }
                continue
            }
            // Directives before the first server, such as those in events, are skipped.
            val server = servers.lastOrNull() ?: continue
            @Suppress("UNCHECKED_CAST")
            when {
                // Inside a location every directive becomes a key on its map; a repeated name
                // keeps the last value.
                location != null -> location[words[0]] = words.drop(1).joinToString(" ")
                words[0] == "listen" -> (server["listen"] as MutableList<String>).add(words.drop(1).joinToString(" "))
                // server_name adds each name separately, and other server directives become keys
                // with the last value kept.
                words[0] == "server_name" -> (server["names"] as MutableList<String>).addAll(words.drop(1))
                else -> server[words[0]] = words.drop(1).joinToString(" ")
            }
        }
        return mapOf("servers" to servers)
    }

    /**
     * Blank and comment lines are skipped. '!' marks a negation, a trailing '/' marks a directory,
     * and any other '/' marks an anchored pattern: "/build" and "docs/out" are anchored, but
     * "build/" is not.
     */
    fun gitignore(text: FileText): Map<String, Any?> = mapOf(
        "patterns" to text.text.lines().mapIndexedNotNull { i, raw ->
            val line = raw.trimEnd()
            if (line.isBlank() || line.startsWith("#")) return@mapIndexedNotNull null
            val negated = line.startsWith("!")
            val pattern = line.removePrefix("!")
            mapOf("pattern" to pattern, "negated" to negated, "directory" to pattern.endsWith("/"), "anchored" to pattern.trimEnd('/').contains('/'), "line" to i + 1)
        },
    )

    private companion object {
        // The pattern is case-insensitive and unanchored, so a key such as "apikey" or
        // "aws_private_id" is masked.
        val SECRET = Regex("(?i)secret|password|passwd|token|api[_-]?key|private")
    }
}
