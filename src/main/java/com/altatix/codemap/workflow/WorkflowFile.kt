/*
 * Reads a CI workflow into its name, triggers and jobs. picture parses YAML and requires a
 * mapping. It uses the GitHub form when a jobs key exists, and otherwise the GitLab form, where
 * each top-level mapping with a script is a job. names turns a scalar, a list or a missing node
 * into a list of strings.
 */
package com.altatix.codemap.workflow

import com.altatix.client.workflow.WorkflowJob
import com.altatix.client.workflow.WorkflowPicture
import com.altatix.client.workflow.WorkflowStep
import com.altatix.client.workflow.WorkflowText
import com.altatix.http.HttpError
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** Reads a CI workflow (GitHub Actions, or GitLab CI's top-level jobs) into its jobs and steps. */
class WorkflowFile {
    private val yaml = YAMLMapper()

    fun picture(text: WorkflowText): WorkflowPicture {
        val root = try {
            yaml.readTree(text.text)
        } catch (e: Exception) {
            throw HttpError(422, "This workflow does not parse: ${e.message?.lineSequence()?.first()}")
        }
        if (!root.isObject) throw HttpError(422, "A workflow is a YAML mapping.")
        // YAML 1.1 readers may take an unquoted on key as boolean true, which is why the key
        // "true" is tried as well.
        val on = root.path("on").takeUnless { it.isMissingNode } ?: root.path("true")
        // A mapping gives its event names; a list or string goes through names, so "on: push"
        // gives ["push"].
        val triggers = if (on.isObject) on.propertyNames().toList() else names(on)
        val jobs = if (root.has("jobs")) {
            // The name defaults to the id, a runs-on list is joined with ", ", and a step's label
            // falls back from name to uses, then to the first line of run, then to "".
            root.path("jobs").properties().map { (id, job) ->
                WorkflowJob(
                    id, job.path("name").asString(id), job.path("runs-on").let { if (it.isArray) names(it).joinToString(", ") else it.asString(null) }, names(job.path("needs")),
                    job.path("steps").toList().map { WorkflowStep(it.path("name").asString(it.path("uses").asString(it.path("run").asString("").lineSequence().first())), it.path("uses").asString(null), it.path("run").asString(null)) },
                )
            }
        } else {
            // GitLab: every top-level mapping with a script is a job.
            root.properties().filter { (_, job) -> job.has("script") }.map { (id, job) ->
                WorkflowJob(id, id, job.path("image").asString(null), names(job.path("needs")) + names(job.path("dependencies")), names(job.path("script")).map { WorkflowStep(it, null, it) })
            }
        }
        // A workflow without a name answers "".
        return WorkflowPicture(root.path("name").asString(""), triggers, jobs)
    }

    private fun names(node: JsonNode): List<String> = when {
        // A list item that is a mapping gives its job field, as in GitLab's "needs: - job: build";
        // other items give their text.
        node.isArray -> node.toList().map { if (it.isObject) it.path("job").asString("") else it.asString() }
        node.isMissingNode || node.isNull -> emptyList()
        else -> listOf(node.asString())
    }
}
