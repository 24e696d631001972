package com.altatix.cli.controller.review

import com.altatix.client.request.AgentSendRequest
import com.altatix.findbugs.FindBugsSkills
import com.altatix.findbugs.HuntBrief
import com.altatix.findbugs.HuntScope
import com.altatix.findbugs.Lens
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.check.CheckState
import com.altatix.http.body
import com.altatix.http.sse
import com.altatix.notification.FailureReason

import io.ktor.server.routing.RoutingContext

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Starts or continues a find-bugs hunt: sends the brief to the agent together with the hunt's
 * skill files and the command on its allow-list, records the hunt, and answers with a
 * Server-Sent-Events stream of the agent's events.
 *
 * @param context the routing context
 */
suspend fun FindBugsController.huntPost(context: RoutingContext) {
    val call = context.call
    // The request body is read under a size limit of 200000.
    val request = call.body(FindBugsController.HuntRequest::class.java, 200000)
    val root = root()
    val web = WebEngine.of(request.web)

    // A pull request counts only with both ends named; its head wins over the request's own.
    val pr = request.pr?.takeIf { it.base.isNotBlank() && it.head.isNotBlank() }
    // Only a fresh hunt that is not about local changes checks the head out.
    val presented = (pr?.head ?: request.head)
        ?.takeIf { request.sessionId == null && it.isNotBlank() && !request.changes }
    var switchFailure: String? = null
    val branch = presented?.let { name ->
        try {
            switchTo(name)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // A failed checkout does not stop the hunt. The reason goes into the scope, and the
            // branch stays null.
            switchFailure = FailureReason.of(failure, "Git would not check it out.")
            null
        }
    }

    val skills = ownSkills(root, request.skills)
    val scope = HuntScope(
        pr,
        request.changes,
        findBugs.requirements?.list(root).orEmpty(),
        request.named.toSet(),
        presented,
        branch,
        switchFailure,
        Lens.of(request.lensesOff),
        skills.map { it.name },
    )
    val command = tool()
    // A rewrite counts only with a test named.
    val rewrite = request.rewrite?.takeIf { it.test.isNotBlank() }
    // Only a continued session has a turn to look up, and only the resume brief reads it.
    val turn = request.sessionId?.let { findBugs.huntOf(root, it) }
    // Only "fill" and "refresh" are knowledge modes; anything else is none.
    val mode = request.knowledge?.trim()?.lowercase()?.takeIf { it == "fill" || it == "refresh" }
    // The first match wins. A knowledge mode beats a rewrite, which beats a fresh brief. A
    // continued session that is neither resuming nor changing web engine sends the ask unchanged.
    val message = when {
        mode != null -> HuntBrief.knowledge(command, mode == "refresh", findBugs.facts(root).size, request.sessionId == null)
        rewrite != null -> HuntBrief.rewrite(
            command,
            rewrite.test.trim(),
            rewrite.run?.trim()?.takeIf(String::isNotEmpty),
            request.sessionId == null,
        )
        request.sessionId == null -> HuntBrief.message(
            request.ask, request.base, request.head, command, web, scope,
        )
        // Resuming: hand over the checks still planned and why the last run ended.
        request.resume -> HuntBrief.resume(
            command,
            turn?.lines.orEmpty().filter { it.state == CheckState.PLANNED }.map { it.check.id },
            turn?.end?.why,
        )
        request.webChanged -> HuntBrief.changed(request.ask.orEmpty(), web)
        else -> request.ask.orEmpty()
    }
    // Skill files that cannot be written are left out rather than failing the hunt.
    val skillFiles = try {
        val written = FindBugsSkills(data.resolve("skills"))
        // A write that returns null is dropped, so only files that exist reach the agent.
        listOfNotNull(written.write(command), written.writeOwn(skills))
    } catch (e: IOException) {
        emptyList()
    }
    val (session, turnId) = agents.send(
        AgentSendRequest(
            request.sessionId,
            request.provider,
            message,
            request.model,
            request.effort,
            request.mode,
        ),
        skillFiles,
        listOf(command),
        "find-bugs",
    )
    // The line the hunt shows for this message.
    val said = mode?.let { if (it == "refresh") "Refresh what is known about this app" else "Learn this app" }
        ?: rewrite?.let { "Rewrite the test ${it.test.trim()}" }
        ?: request.ask
    // On resume no new line is recorded.
    val resumed = if (request.sessionId == null) null else findBugs.continueHunt(root, session, if (request.resume) null else said)
    (resumed ?: findBugs.startHunt(root, said, session))
        ?.let { findBugs.turn(root, it.id) { turnEnded(turnId) } }
    // Each event carries its id, so a client can tell the events apart.
    call.sse(agents.follow(turnId, null)) { stream, (id, event) ->
        stream.send(event.type, event, id.toString())
    }
}
