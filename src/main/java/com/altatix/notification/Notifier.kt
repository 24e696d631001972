/*
 * Defines the notification vocabulary (links, work and announcements) and the begin/end protocol:
 * begin returns a Running handle that one of done, failed or cancelled closes. during wraps a
 * suspending block in that protocol. FailureReason shortens a thrown error to one line for
 * display.
 */
package com.altatix.notification

import java.util.concurrent.CancellationException

/** Where in the app a notification leads. */
data class Link(val to: String) {
    companion object {
        fun map() = Link("map")
        fun review() = Link("review")
        fun slack() = Link("slack")
        /**
         * A run link carries the run id after run/: run("42") is run/42.
         */
        fun run(id: String) = Link("run/$id")
    }
}

/** A piece of slow work the person may want to hear the end of. */
data class Work(val kind: String, val title: String, val path: String? = null, val link: Link? = null)

/** News from the account service, shown among the notifications. */
data class Announcement(val id: String, val kind: String, val title: String, val body: String, val createdAt: Long)

/** Tells the person about work as it starts and ends. */
interface Notifier {
    fun begin(work: Work): Running

    /** One begun piece of work; exactly one of these ends it. */
    interface Running {
        fun done(detail: String = "")
        fun failed(reason: String)
        fun cancelled()
    }

    companion object {
        /** Tells no one. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work) = object : Running {
                override fun done(detail: String) {}
                override fun failed(reason: String) {}
                override fun cancelled() {}
            }
        }
    }
}

/** Runs [block] as [work]: done when it returns, cancelled when it is cancelled, failed when it throws. */
suspend fun <T> Notifier.during(work: Work, block: suspend () -> T): T {
    val running = begin(work)
    return try {
        // done is called only after block returns, so an error thrown by block never marks the
        // work done.
        block().also { running.done() }
    } catch (e: CancellationException) {
        running.cancelled()
        // Both branches rethrow, so the caller still sees the original error.
        throw e
    } catch (e: Throwable) {
        running.failed(FailureReason.of(e))
        throw e
    }
}

/** A failure as a sentence for the person. */
object FailureReason {
    /**
     * Keeps only the first line of the trimmed message, at most 300 characters. A message of
     * spaces, Disk full, then a second line gives Disk full; a null or blank message gives the
     * fallback.
     */
    fun of(failure: Throwable, fallback: String = "Something went wrong."): String =
        failure.message?.trim()?.takeIf { it.isNotEmpty() }?.lineSequence()?.first()?.take(300) ?: fallback
}
