/*
 * Reads the skill file named in the request body, resolving its path against the root and reading
 * it off the request thread, and answers with its path, name and description, turning any refusal
 * or read failure into a 400 error.
 */
package com.altatix.cli.controller.review

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.OwnSkill
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.RoutingContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Read an own-skill file and hand back its path, name and description. */
suspend fun FindBugsController.checkSkill(context: RoutingContext) {
    val call = context.call
    val body = call.body(FindBugsController.SkillCheckRequest::class.java)
    // A null from skillPath ends the request here with 400.
    val file = skillPath(root(), body.path) ?: throw FindBugsException(400, "Give the path of a SKILL.md file.")
    val skill = try {
        // runInterruptible interrupts the blocking read if the request's coroutine is cancelled.
        runInterruptible(Dispatchers.IO) {
            OwnSkill.read(file)
        }
    } catch (refusal: IllegalArgumentException) {
        // The refusal's own message is kept when it has one.
        throw FindBugsException(400, refusal.message ?: "That file is not a skill.")
    } catch (_: IOException) {
        throw FindBugsException(400, "Could not read $file.")
    }
    call.json(mapOf("path" to file.toString(), "name" to skill.name, "description" to skill.description))
}
