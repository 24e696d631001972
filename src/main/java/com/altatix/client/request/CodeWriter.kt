/*
 * Bodies for file saves, deletes and undos; saves and deletes carry a version.
 */
package com.altatix.client.request

data class SaveFileRequest(val path: String, val text: String, val version: String)

data class DeleteFileRequest(val path: String, val version: String)

data class UndoEditRequest(val id: String)
