/*
 * Finds the projects in a folder from a list of relative file paths and reads each build file into
 * a Project. projects keeps the paths whose name BuildFileNames.kindOf recognizes, sorts them and
 * hands each to read. read builds a fallback Project from the folder name, then lets the parser
 * for the kind (POM XML, package.json, go.mod text or Cargo TOML) fill in name, coordinate,
 * dependencies, modules and runtime. Any failure in reading or parsing leaves the fallback. Unless
 * nested is set, Maven and Cargo projects under another project of the same kind are then dropped.
 */
package com.altatix.compiler.structure

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** A declared dependency; [graph] is the scope or section that declares it. */
data class Dependency(val name: String, val version: String?, val graph: String)

/**
 * A project of the folder, read off its build file: [id] is the build file's path, [coordinate]
 * the name other projects depend on it by, [runtime] the language version the build file asks for.
 */
data class Project(
    val id: String,
    val name: String,
    val kind: String,
    val dir: String,
    val manifest: String,
    val coordinate: String,
    val dependencies: List<Dependency>,
    val modules: List<String>,
    val runtime: String?,
)

/**
 * The projects of [root], one per build file. Without [nested], a Maven or Cargo project
 * inside another of its kind is left out: the outer build builds it.
 */
fun projects(root: Path, files: List<String>, nested: Boolean = false): List<Project> {
    /**
     * Sorting makes the result's order depend only on the paths, not on the order the list came
     * in.
     */
    val found = files.filter { BuildFileNames.kindOf(it) != null }.sorted().map { read(root, it) }
    if (nested) return found
    /**
     * A project is dropped when another of the same kind sits at the root or in an ancestor
     * folder. Example: with "pom.xml" (dir ".") and "core/pom.xml" (dir "core"), the inner one
     * goes. The "$it/" slash keeps "lib2" from counting as inside "lib". Two build files of one
     * kind in the same folder are both kept.
     */
    return found.filterNot { p ->
        p.kind in AGGREGATED && found.any { o -> o !== p && o.kind == p.kind && o.dir.let { it == "." || p.dir.startsWith("$it/") } && o.dir != p.dir }
    }
}

/** The folder of a build file, "." for the root. */
fun dirOf(manifest: String): String = manifest.substringBeforeLast('/', ".")

/**
 * Only these kinds are pruned; npm and go projects are always kept, however deeply nested.
 */
private val AGGREGATED = setOf("maven", "cargo")

/**
 * Only called from projects, after kindOf has recognized the path, so the !! holds. Any kind other
 * than maven, npm and go is parsed as Cargo.
 */
private fun read(root: Path, manifest: String): Project {
    val kind = BuildFileNames.kindOf(manifest)!!
    val dir = dirOf(manifest)
    // The root project takes the root folder's own name, and others take their last path segment.
    // "project" is used when the root path has no file name.
    val folderName = (if (dir == ".") root.fileName?.toString() else dir.substringAfterLast('/')) ?: "project"
    // An unreadable file gives empty text. Its parser then fails or finds nothing, so the project
    // keeps the folder-name defaults below.
    val text = runCatching { Files.readString(root.resolve(manifest)) }.getOrDefault("")
    // Both id and manifest are the build file path, and name and coordinate both start as the
    // folder name.
    val base = Project(manifest, folderName, kind, dir, manifest, folderName, emptyList(), emptyList(), null)
    // A build file that cannot be read still makes a project, named after its folder.
    return runCatching {
        // Parsers throw on malformed text (bad XML or JSON, a missing JSON node). runCatching
        // turns any such failure into the fallback project.
        when (kind) {
            "maven" -> maven(base, text)
            "npm" -> npm(base, text)
            "go" -> goMod(base, text)
            else -> cargo(base, text)
        }
    }.getOrDefault(base)
}

/**
 * Looks only at direct element children and returns the first one with the tag, so nested elements
 * of the same name are never matched.
 */
private fun Element.child(name: String): Element? =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().firstOrNull { it.tagName == name }

/**
 * Returns the elements inside the first direct child called name, for example every <dependency>
 * under <dependencies>. The list is empty when that child is absent.
 */
private fun Element.children(name: String): List<Element> =
    child(name)?.let { list -> (0 until list.childNodes.length).map { list.childNodes.item(it) }.filterIsInstance<Element>() }.orEmpty()

private fun maven(base: Project, text: String): Project {
    // With this feature the parser rejects any DOCTYPE declaration. A POM that has one fails to
    // parse, and the project falls back to its defaults.
    val factory = DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
    val pom = factory.newDocumentBuilder().parse(text.byteInputStream()).documentElement
    // Only the POM's own top-level <properties> are read; a parent POM's are not.
    val properties = pom.children("properties").associate { it.tagName to it.textContent.trim() }
    // Replaces each ${key} with the property of that name. With <revision>1.2</revision>,
    // "${revision}" becomes "1.2". A placeholder with no matching property is left as written.
    val value = { raw: String? -> raw?.trim()?.replace(Regex("\\$\\{([^}]+)}")) { properties[it.groupValues[1]] ?: it.value } }
    val artifact = value(pom.child("artifactId")?.textContent) ?: base.name
    // A POM that inherits its groupId from <parent> uses the parent's.
    val group = value(pom.child("groupId")?.textContent ?: pom.child("parent")?.child("groupId")?.textContent)
    // Each dependency is named "group:artifact". Its graph is its scope, with "compile" when no
    // scope is given.
    val dependencies = pom.children("dependencies").map { d ->
        Dependency("${value(d.child("groupId")?.textContent)}:${value(d.child("artifactId")?.textContent)}", value(d.child("version")?.textContent), value(d.child("scope")?.textContent) ?: "compile")
    }
    // Takes the first of these properties that is present, in this order of preference, and
    // resolves placeholders in it below.
    val release = listOf("maven.compiler.release", "maven.compiler.source", "java.version").firstNotNullOfOrNull { properties[it] }
    return base.copy(
        name = artifact,
        coordinate = "$group:$artifact",
        dependencies = dependencies,
        modules = pom.children("modules").map { it.textContent.trim() },
        runtime = release?.let { value(it) },
    )
}

private fun npm(base: Project, text: String): Project {
    val json = Json.mapper.readTree(text)
    // A missing or blank "name" falls back to the folder name.
    val name = json.path("name").asString(base.name).ifBlank { base.name }
    val sections = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
    // Every entry of each section becomes a dependency tagged with that section's name, so one
    // package listed in two sections appears twice.
    val dependencies = sections.flatMap { section ->
        json.path(section).properties().map { Dependency(it.key, it.value.asString(), section) }
    }
    // Workspace patterns are kept as written; they are not expanded into folders.
    val workspaces = json.path("workspaces").values().map { it.asString() }
    return base.copy(name = name, coordinate = name, dependencies = dependencies, modules = workspaces, runtime = json.path("engines").path("node").asString(null))
}

private fun goMod(base: Project, text: String): Project {
    // The module path is the coordinate, and its last segment is the name: "example.com/a/b" gives
    // "b".
    val module = Regex("(?m)^module\\s+(\\S+)").find(text)?.groupValues?.get(1) ?: base.name
    // Both `require x v1` and the lines of a `require ( … )` block.
    val block = Regex("(?ms)^require\\s*\\((.*?)^\\)").findAll(text).flatMap { it.groupValues[1].lines() }
    // Matches the one-line form only. The first character may not be "(" or a space, so a block
    // header is not counted again here.
    val single = Regex("(?m)^require\\s+([^(\\s].*)$").findAll(text).map { it.groupValues[1] }
    // Drops trailing // comments and blank lines, then splits on whitespace. "golang.org/x/text
    // v0.3.0 // indirect" becomes Dependency("golang.org/x/text", "v0.3.0", "require").
    val dependencies = (block + single).map { it.substringBefore("//").trim() }.filter { it.isNotEmpty() }
        .map { val parts = it.split(Regex("\\s+")); Dependency(parts[0], parts.getOrNull(1), "require") }.toList()
    return base.copy(
        name = module.substringAfterLast('/'),
        coordinate = module,
        dependencies = dependencies,
        runtime = Regex("(?m)^go\\s+(\\S+)").find(text)?.groupValues?.get(1),
    )
}

private fun cargo(base: Project, text: String): Project {
    var section = ""
    val dependencies = mutableListOf<Dependency>()
    val packageTable = mutableMapOf<String, String>()
    val members = mutableListOf<String>()
    // Reads the TOML line by line, tracking the current table header. A key and its value must
    // share a line to be seen.
    for (raw in text.lines()) {
        val line = raw.substringBefore('#').trim()
        // A header line sets the section for the lines after it; "[[bin]]" is trimmed to "bin".
        if (line.startsWith("[")) { section = line.trim('[', ']').trim(); continue }
        val key = line.substringBefore('=').trim()
        val value = line.substringAfter('=', "").trim()
        // Lines with no "=" or with nothing on either side, such as header-free blanks and array
        // continuations, are skipped.
        if (key.isEmpty() || value.isEmpty()) continue
        when {
            section == "package" -> packageTable[key] = value.trim('"')
            // Any table ending in "dependencies" counts, including dev-, build- and
            // target-specific ones. Examples: `rand = "0.8"` gives "0.8"; `serde = { version =
            // "1.0" }` gives "1.0"; `foo = { path = "../foo" }` gives a null version.
            section.endsWith("dependencies") -> dependencies += Dependency(key, Regex("version\\s*=\\s*\"([^\"]+)\"").find(value)?.groupValues?.get(1) ?: value.trim('"').takeUnless { it.startsWith("{") }, section)
            // Members are collected only from quoted strings on the "members =" line itself.
            section == "workspace" && key == "members" -> members += Regex("\"([^\"]+)\"").findAll(value).map { it.groupValues[1] }
        }
    }
    // A package without a name (a pure workspace manifest) takes the folder name.
    val name = packageTable["name"] ?: base.name
    return base.copy(name = name, coordinate = name, dependencies = dependencies, modules = members, runtime = packageTable["rust-version"])
}
