/*
 * Resolves a path against the open folder and refuses anything blank, outside the folder or not a
 * regular file. It then hands the bytes and file name to DocumentManager for a preview, with no
 * mime given.
 */
package com.altatix.document

import com.altatix.client.response.DocumentPreview
import com.altatix.http.HttpError
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/** Previews a document of the open folder; [root] is that folder, null while none is open. */
class WorkspaceDocuments(private val root: () -> Path?, private val documents: DocumentManager) {
    fun preview(path: String): DocumentPreview {
        val open = root()?.toAbsolutePath()?.normalize() ?: throw HttpError(409, "No folder is open.")
        val file = try {
            open.resolve(path).normalize()
        } catch (e: InvalidPathException) {
            throw HttpError(400, "Not a path: $path")
        }
        // Only files of the open folder are read.
        if (path.isBlank() || !file.startsWith(open)) throw HttpError(400, "$path is not in the open folder.")
        if (!Files.isRegularFile(file)) throw HttpError(404, "There is no file $path.")
        return documents.preview(file.fileName.toString(), Files.readAllBytes(file))
    }
}
