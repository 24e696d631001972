/*
 * Checks README claims against the open folder. check needs an open folder, lists its files,
 * derives every ancestor directory and reads the scripts of the root package.json and the targets
 * of the root Makefile. It then scans each README line for path-like code spans and link targets,
 * script runs and make calls, recording each as a claim with its line and whether it holds.
 * DiagramFixer sends a broken Mermaid diagram and its renderer error to the model, and answers the
 * diagram from the reply with a flag saying whether it changed.
 */
package com.altatix.codemap.readme

import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.readme.DiagramFix
import com.altatix.client.readme.FixedDiagram
import com.altatix.client.readme.ReadmeCheck
import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import com.altatix.http.HttpError
import com.altatix.workspace.WorkspaceManager

/** Checks what a README says against the open folder: the paths it names, its npm scripts and make targets. */
class ReadmeVerifier(private val workspace: WorkspaceManager) {
    suspend fun check(claims: ReadmeClaims): ReadmeCheck {
        if (workspace.root == null) throw HttpError(404, "Open a folder to check its README against.")
        val files = workspace.tree().files
        // runningReduce builds each prefix, so "src/a/b.kt" gives "src" and "src/a"; only folders
        // holding files appear.
        val dirs = files.flatMap { f -> f.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.toSet()
        // Relative paths resolve against the README's folder: "docs/README.md" gives "docs", and a
        // root README gives "".
        val base = claims.path.substringBeforeLast('/', "")
        val scripts = read(files, "package.json")?.let { Json.mapper.readTree(it).path("scripts").propertyNames().toSet() }.orEmpty()
        val targets = read(files, "Makefile")?.lines()?.mapNotNull { Regex("^([\\w.-]+)\\s*:(?!=)").find(it)?.groupValues?.get(1) }?.toSet().orEmpty()
        val found = mutableListOf<ReadmeClaim>()
        claims.text.lines().forEachIndexed { i, line ->
            for (m in PATH.findAll(line)) {
                // Whichever group matched is used, with the anchor fragment, a leading "./" and a
                // trailing '/' removed.
                val raw = (m.groups[1] ?: m.groups[2])!!.value.substringBefore('#').removePrefix("./").trimEnd('/')
                // URLs, mail links and spans with spaces are skipped, as are words with no '/' and
                // no '.' after the first character, so `config.yml` is checked but `.env` and
                // `npm` are not.
                if (raw.isEmpty() || "://" in raw || raw.startsWith("mailto:") || ' ' in raw || !('/' in raw || '.' in raw.drop(1))) continue
                // A leading '/' means the path is relative to the folder root.
                val path = if (base.isEmpty() || raw.startsWith("/")) raw.trimStart('/') else "$base/$raw"
                val holds = path in files || path in dirs
                found += ReadmeClaim(i + 1, "path", raw, holds, if (holds) "is in the folder" else "is not in the folder")
            }
            Regex("(?:npm run|yarn|pnpm run?)\\s+([\\w:.-]+)").findAll(line).forEach {
                val name = it.groupValues[1]
                // install, add and i are package-manager commands rather than scripts.
                if (name !in setOf("install", "add", "i")) found += ReadmeClaim(i + 1, "script", it.value, name in scripts, if (name in scripts) "package.json has this script" else "package.json has no script $name")
            }
            Regex("\\bmake\\s+([\\w.-]+)").findAll(line).forEach {
                val name = it.groupValues[1]
                found += ReadmeClaim(i + 1, "target", it.value, name in targets, if (name in targets) "the Makefile has this target" else "the Makefile has no target $name")
            }
        }
        return ReadmeCheck(found)
    }

    /**
     * The file list is folder-relative, so only a file at exactly this path is read.
     */
    private suspend fun read(files: List<String>, name: String): String? =
        if (name in files) workspace.file(name).decodeToString() else null

    private companion object {
        // A code span or a markdown link target.
        val PATH = Regex("`([^`\\s]+)`|\\]\\(([^)\\s]+)\\)")
    }
}

/** Asks the model to mend a Mermaid diagram that does not render. */
class DiagramFixer(private val models: () -> AiModels) {
    suspend fun fix(fix: DiagramFix): FixedDiagram {
        if (fix.diagram.isBlank()) throw HttpError(400, "There is no diagram to fix.")
        // A blank renderer error is sent as "none given".
        val answer = models().ask(ROLE, "Diagram:\n${fix.diagram}\n\nRenderer error: ${fix.error.ifBlank { "none given" }}").text
        // The model may fence its answer; the diagram is what is inside the fence.
        val diagram = (Regex("```(?:mermaid)?\\s*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL).find(answer)?.groupValues?.get(1) ?: answer).trim()
        // With no fence the whole answer is taken, and the changed flag compares trimmed texts.
        return FixedDiagram(diagram, diagram != fix.diagram.trim())
    }

    private companion object {
        const val ROLE = "You fix Mermaid diagrams. Answer with the corrected diagram only, keeping its meaning."
    }
}
