package com.altatix.client.response

/** One notification: [state] is running, done, failed, cancelled or announcement. */
data class NotificationResponse(
    val id: String,
    val kind: String,
    val title: String,
    val state: String,
    val detail: String,
    val path: String?,
    val link: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val read: Boolean,
)
