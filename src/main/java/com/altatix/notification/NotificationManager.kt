/*
 * Keeps notifications in an insertion-ordered map, guarded by its own lock, and republishes every
 * change on a shared flow. begin creates a running entry and returns a handle whose first end call
 * rewrites it. Announcements are deduplicated by id. Every write goes through put, which moves the
 * entry to the end and trims the oldest entries beyond KEPT. Reads return the most recently
 * changed first.
 */
package com.altatix.notification

import com.altatix.client.response.NotificationResponse
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The notifications of this run of the app: begun work, its ends, and announcements. */
interface NotificationManager : Notifier {
    /** Each notification as it is added or changes. */
    val notifications: Flow<NotificationResponse>

    fun announce(announcement: Announcement)

    /** The newest first, at most [limit]. */
    fun inbox(limit: Int): List<NotificationResponse>

    fun markRead(ids: List<String>): List<NotificationResponse>

    fun clear(): List<NotificationResponse>
}

/** Keeps the last [KEPT] notifications in memory, the last changed last. */
class DefaultNotificationManager(private val clock: () -> Long = System::currentTimeMillis) : NotificationManager {
    /**
     * Insertion order is change order, because put removes an entry before adding it again.
     */
    private val kept = LinkedHashMap<String, NotificationResponse>()
    /**
     * Announcement ids seen during this run; clear() does not empty it.
     */
    private val announced = HashSet<String>()
    /**
     * Once 64 events are buffered, slow subscribers lose the oldest ones; tryEmit never suspends.
     */
    private val changes = MutableSharedFlow<NotificationResponse>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val notifications: Flow<NotificationResponse> = changes

    override fun begin(work: Work): Notifier.Running {
        val id = UUID.randomUUID().toString()
        val now = clock()
        put(NotificationResponse(id, work.kind, work.title, RUNNING, "", work.path, work.link?.to, now, now, false))
        val ended = AtomicBoolean(false)
        fun end(state: String, detail: String) {
            // Only the first end counts; the notification is left alone if it was cleared since.
            if (!ended.compareAndSet(false, true)) return
            // The rewritten entry keeps its original createdAt and moves to the newest place.
            synchronized(kept) { kept[id] }?.let { put(it.copy(state = state, detail = detail, updatedAt = clock())) }
        }
        return object : Notifier.Running {
            override fun done(detail: String) = end("done", detail)
            override fun failed(reason: String) = end("failed", reason)
            override fun cancelled() = end("cancelled", "")
        }
    }

    override fun announce(announcement: Announcement) {
        // Each announcement is shown once a run, however often the account service repeats it.
        if (!synchronized(kept) { announced.add(announcement.id) }) return
        put(
            NotificationResponse(
                announcement.id, announcement.kind, announcement.title, "announcement", announcement.body,
                null, null, announcement.createdAt, announcement.createdAt, false,
            ),
        )
    }

    override fun inbox(limit: Int): List<NotificationResponse> =
        synchronized(kept) { kept.values.reversed().take(limit.coerceAtLeast(0)) }

    override fun markRead(ids: List<String>): List<NotificationResponse> {
        // Unknown ids and ids already read are skipped. Each newly read entry moves to the newest
        // position and is emitted.
        ids.forEach { id -> synchronized(kept) { kept[id] }?.takeIf { !it.read }?.let { put(it.copy(read = true)) } }
        return inbox(KEPT)
    }

    override fun clear(): List<NotificationResponse> {
        // Nothing is emitted on clear; flow subscribers learn of it only through the returned
        // list.
        synchronized(kept) { kept.clear() }
        return inbox(KEPT)
    }

    private fun put(notification: NotificationResponse) {
        synchronized(kept) {
            kept.remove(notification.id)
            kept[notification.id] = notification
            // Removes from the front, the least recently changed entry, until 200 remain: the
            // 201st entry drops the oldest.
            while (kept.size > KEPT) kept.remove(kept.keys.first())
        }
        // Emitted outside the lock.
        changes.tryEmit(notification)
    }

    companion object {
        const val KEPT = 200
        const val RUNNING = "running"
    }
}
