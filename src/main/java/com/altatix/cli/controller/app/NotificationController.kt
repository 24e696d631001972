/*
 * Exposes the notification manager through three HTTP routes. Each route hands its input to a
 * single manager call and returns that call's result as JSON.
 */
package com.altatix.cli.controller.app

import com.altatix.client.request.NotificationReadRequest
import com.altatix.http.body
import com.altatix.http.json
import com.altatix.http.query
import com.altatix.notification.NotificationManager
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/** Notification queue routes: list, mark-read, and clear. */
class NotificationController(private val notifications: NotificationManager) {
  fun register(routes: Route) {
    routes.get("/api/notifications") {
      // A missing or non-numeric limit falls back to 50, so "?limit=abc" gives 50. Negative
      // numbers pass through unchanged, so "-5" gives -5.
      val limit = call.query("limit").toIntOrNull() ?: 50
      call.json(notifications.inbox(limit))
    }
    routes.post("/api/notifications/read") {
      val request = call.body(NotificationReadRequest::class.java, 20000)
      // Only the ids from the parsed body reach markRead.
      call.json(notifications.markRead(request.ids))
    }
    routes.post("/api/notifications/clear") { call.json(notifications.clear()) }
  }
}
