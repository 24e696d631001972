package com.altatix.cli.controller.tool

import com.altatix.client.response.BlameCommitResponse
import com.altatix.client.response.GitBlameResponse
import com.altatix.client.response.GitInfoResponse
import com.altatix.client.response.GitRefResponse
import com.altatix.git.GitInfo
import com.altatix.git.GitLineBlame
import com.altatix.git.GitReads
import com.altatix.http.bytes
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.workspace.WorkspaceException
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class GitController(private val git: GitReads) {

    fun register(routes: Route) {
        // "Where are we": the current branch and where it can be compared.
        routes.get("/api/git") {
            call.json(git.info().response())
        }

        // Who last touched each line of a file, and the commits involved.
        routes.get("/api/git/blame") {
            val path: String = call.query("path")
            call.json(git.blame(path).response())
        }

        // The source of a file as it stands at one revision, sent as UTF-8 plain text.
        routes.get("/api/review/file") {
            val rev: String = call.query("rev")
            val path: String = call.query("path")
            // A null from git.file means either an absent file or non-text contents, so both reach
            // the client as one 404.
            val contents = git.file(rev, path)
                ?: throw WorkspaceException(404, "That file is not there at that revision, or is not text")
            // Encoding as UTF-8 keeps the bytes in line with the charset named in the content
            // type.
            call.bytes(200, "text/plain; charset=utf-8", contents.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Copies each ref field by field, so the response types stay apart from the git model.
     */
    private fun GitInfo.response() = GitInfoResponse(
        repository = repository,
        branch = branch,
        head = head,
        dirty = dirty,
        suggestedBase = suggestedBase,
        suggestedHead = suggestedHead,
        suggestion = suggestion,
        refs = refs.map { GitRefResponse(it.name, it.kind, it.sha, it.subject, it.time) },
    )

    /**
     * Only the commits are rebuilt as response objects; the lines pass through unchanged.
     */
    private fun GitLineBlame.response() = GitBlameResponse(
        commits = commits.map { BlameCommitResponse(it.sha, it.author, it.time, it.subject) },
        lines = lines,
    )
}
