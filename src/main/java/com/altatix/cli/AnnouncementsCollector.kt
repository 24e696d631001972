package com.altatix.cli

import com.altatix.notification.Announcement

import kotlinx.coroutines.flow.FlowCollector

/** Passes each announcement of a fresh list on to the notification manager. */
internal class AnnouncementsCollector(private val app: App) :
    FlowCollector<List<Announcement>> {
    override suspend fun emit(value: List<Announcement>) {
        // Announcements go out one at a time in list order; an empty list announces nothing.
        value.forEach(app.notifications::announce)
    }
}
