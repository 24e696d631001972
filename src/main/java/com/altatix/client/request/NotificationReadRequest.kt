/*
 * Marks notifications read by id; the list defaults to empty.
 */
package com.altatix.client.request

data class NotificationReadRequest(val ids: List<String> = emptyList())
