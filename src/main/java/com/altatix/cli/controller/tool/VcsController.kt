package com.altatix.cli.controller.tool

import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.request.vcs.VcsPathsRequest
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import com.altatix.client.request.vcs.VcsUndoCommitRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.vcs.VcsException
import com.altatix.vcs.VcsManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException

/**
 * HTTP routes for version-control operations, backed by [VcsManager].
 *
 * A slow operation runs under a [com.altatix.notification.Work] handle from the [Notifier], which is
 * told whether it finished, failed or was cancelled.
 */
class VcsController(
    private val vcs: VcsManager,
    private val notifier: Notifier = Notifier.NONE,
) {

    fun register(routes: Route) {

        // GET /api/vcs/status — the repository status.
        routes.get("/api/vcs/status") {
            call.json(vcs.status())
        }

        // GET /api/vcs/diff?path=… — one file's diff.
        routes.get("/api/vcs/diff") {
            call.json(vcs.diff(call.query("path")))
        }

        // POST /api/vcs/commit — commits; when the request also asks to push, it runs under a Work handle.
        routes.post("/api/vcs/commit") {
            val request = call.body(VcsCommitRequest::class.java, 200_000)
            // Only a push request gets a Work handle. A plain commit reports nothing to the
            // notifier, and its exceptions pass through untouched.
            val result = if (!request.push) {
                vcs.commit(request)
            } else {
                // This uses the same "push" first argument as the /api/vcs/push route, so both are
                // reported under one kind.
                val work = notifier.begin(Work("push", "Commit and push"))
                // The catch order matters. CancellationException and InterruptedException must
                // come before Throwable, or a stop would be reported as a failure. Every branch
                // rethrows, so the caller still sees the exception after the handle is told
                // exactly one outcome.
                try {
                    // done runs inside also, only after commit has returned a value.
                    vcs.commit(request).also { work.done("") }
                } catch (cancelled: CancellationException) {
                    work.cancelled(); throw cancelled
                } catch (stopped: InterruptedException) {
                    work.cancelled(); throw stopped
                } catch (failure: Throwable) {
                    work.failed(FailureReason.of(failure)); throw failure
                }
            }
            call.json(result)
        }

        // POST /api/vcs/undo { sha } — undoes one commit.
        routes.post("/api/vcs/undo") {
            // No size limit is passed here, unlike the commit and paths bodies.
            call.json(vcs.undoCommit(call.body(VcsUndoCommitRequest::class.java).sha))
        }

        // POST /api/vcs/rollback { paths } — rolls the given paths back.
        routes.post("/api/vcs/rollback") {
            call.json(vcs.rollback(call.body(VcsPathsRequest::class.java, 200_000).paths))
        }

        // GET /api/vcs/log — one page of the commit log, filtered by the query parameters.
        routes.get("/api/vcs/log") {
            val params = call.request.queryParameters
            // A missing or unparsable offset or limit falls back to 0 or 200. For example,
            // limit=abc gives 200. regex and case are true only for the exact text "true", so
            // "True" or "1" give false. Blank branch or author become null, and an unparsable
            // since becomes null. path may repeat, so ?path=a&path=b gives [a, b].
            val request = VcsLogRequest(
                params["offset"]?.toIntOrNull() ?: 0,
                params["limit"]?.toIntOrNull() ?: 200,
                params["text"] ?: "",
                params["regex"] == "true",
                params["case"] == "true",
                params["branch"]?.takeIf { it.isNotBlank() },
                params["author"]?.takeIf { it.isNotBlank() },
                params["since"]?.toLongOrNull(),
                params.getAll("path") ?: emptyList(),
            )
            call.json(vcs.log(request))
        }

        // GET /api/vcs/show?sha= — one commit.
        routes.get("/api/vcs/show") {
            call.json(vcs.show(call.query("sha")))
        }

        // GET /api/vcs/branches — the branches.
        routes.get("/api/vcs/branches") {
            call.json(vcs.branches())
        }

        // POST /api/vcs/checkout { name } — checks out a branch by name.
        routes.post("/api/vcs/checkout") {
            call.json(vcs.checkout(call.body(VcsBranchRequest::class.java).name))
        }

        // POST /api/vcs/switch { name } — switches to a branch; answers 404 NO_BRANCH when there is
        // none, even after fetching.
        routes.post("/api/vcs/switch") {
            val name = call.body(VcsBranchRequest::class.java).name
            val branch = vcs.switchTo(name)
                ?: throw VcsException(
                    "NO_BRANCH",
                    "$name is not a branch here, even after fetching, so nothing was checked out.",
                    404,
                )
            // Unlike the other routes, this result is wrapped as {"branch": …} rather than
            // serialised bare.
            call.json(mapOf("branch" to branch))
        }

        // POST /api/vcs/branch { name } — creates a branch.
        routes.post("/api/vcs/branch") {
            call.json(vcs.createBranch(call.body(VcsBranchRequest::class.java)))
        }

        // POST /api/vcs/fetch — fetches under a Work handle.
        routes.post("/api/vcs/fetch") {
            // begin is called before the try, so a failure in begin itself never reaches this
            // handle's failed.
            val work = notifier.begin(Work("fetch", "Fetch"))
            val result = try {
                vcs.fetch().also { work.done("") }
            } catch (cancelled: CancellationException) {
                work.cancelled(); throw cancelled
            } catch (stopped: InterruptedException) {
                work.cancelled(); throw stopped
            } catch (failure: Throwable) {
                work.failed(FailureReason.of(failure)); throw failure
            }
            call.json(result)
        }

        // POST /api/vcs/pull — pulls under a Work handle.
        routes.post("/api/vcs/pull") {
            val work = notifier.begin(Work("pull", "Pull"))
            val result = try {
                vcs.pull().also { work.done("") }
            } catch (cancelled: CancellationException) {
                work.cancelled(); throw cancelled
            } catch (stopped: InterruptedException) {
                work.cancelled(); throw stopped
            } catch (failure: Throwable) {
                work.failed(FailureReason.of(failure)); throw failure
            }
            call.json(result)
        }

        // POST /api/vcs/push — pushes under a Work handle.
        routes.post("/api/vcs/push") {
            val work = notifier.begin(Work("push", "Push"))
            val result = try {
                vcs.push().also { work.done("") }
            } catch (cancelled: CancellationException) {
                work.cancelled(); throw cancelled
            } catch (stopped: InterruptedException) {
                work.cancelled(); throw stopped
            } catch (failure: Throwable) {
                work.failed(FailureReason.of(failure)); throw failure
            }
            call.json(result)
        }

        // GET /api/vcs/outgoing — the outgoing commits.
        routes.get("/api/vcs/outgoing") {
            call.json(vcs.outgoing())
        }

        // POST /api/vcs/abort — aborts the operation in progress.
        routes.post("/api/vcs/abort") {
            call.json(vcs.abort())
        }

        // POST /api/vcs/continue — continues the rebase.
        routes.post("/api/vcs/continue") {
            call.json(vcs.continueRebase())
        }

        // GET /api/vcs/conflict?path= — one conflicted file.
        routes.get("/api/vcs/conflict") {
            call.json(vcs.conflict(call.query("path")))
        }

        // POST /api/vcs/resolve — resolves a conflict; the body may carry whole files, hence the larger limit.
        routes.post("/api/vcs/resolve") {
            call.json(vcs.resolve(call.body(VcsResolveRequest::class.java, 4_000_000)))
        }

        // POST /api/vcs/checks { paths } — runs the checks over these paths.
        routes.post("/api/vcs/checks") {
            // This uses the same 200_000 limit as the other paths bodies.
            call.json(vcs.checks(call.body(VcsPathsRequest::class.java, 200_000).paths))
        }

        // POST /api/vcs/message { paths } — a commit message for these paths, under a Work handle.
        routes.post("/api/vcs/message") {
            val work = notifier.begin(Work("commit-message", "Commit message"))
            val result = try {
                // The body is read inside the try. An unreadable or oversized body therefore marks
                // the handle failed, not left open.
                val paths = call.body(VcsPathsRequest::class.java, 200_000).paths
                vcs.message(paths).also { work.done("") }
            } catch (cancelled: CancellationException) {
                work.cancelled(); throw cancelled
            } catch (stopped: InterruptedException) {
                work.cancelled(); throw stopped
            } catch (failure: Throwable) {
                work.failed(FailureReason.of(failure)); throw failure
            }
            call.json(result)
        }

        // POST /api/vcs/propose — conflict proposals, under a Work handle.
        routes.post("/api/vcs/propose") {
            val work = notifier.begin(Work("merge-conflict", "Conflict proposal"))
            val result = try {
                // As with the message route, body parsing sits inside the try, so a bad request
                // ends the handle as failed.
                val request = call.body(VcsProposalRequest::class.java)
                vcs.propose(request).also { work.done("") }
            } catch (cancelled: CancellationException) {
                work.cancelled(); throw cancelled
            } catch (stopped: InterruptedException) {
                work.cancelled(); throw stopped
            } catch (failure: Throwable) {
                work.failed(FailureReason.of(failure)); throw failure
            }
            call.json(result)
        }
    }
}
