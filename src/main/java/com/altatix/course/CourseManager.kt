/*
 * Builds a course from the open folder and has the AI write its lessons and tutor answers. outline
 * turns the workspace tree into chapters of lesson references. lesson and ask resolve ids through
 * find, which calls outline again, so an id only works while its file is still inside the course
 * caps. A written lesson is stored in JsonFiles together with the SHA-256 of the source it was
 * written from. It is served from there until the file's text changes.
 */
package com.altatix.course

import com.altatix.ai.AiModels
import com.altatix.assistant.JsonFiles
import com.altatix.compiler.folderFile
import com.altatix.course.tutor.TutorAnswer
import com.altatix.course.tutor.TutorRequest
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.security.MessageDigest
import tools.jackson.core.type.TypeReference

data class LessonRef(val id: String, val title: String, val file: String)

data class Chapter(val id: String, val title: String, val lessons: List<LessonRef>)

data class Outline(val root: String, val chapters: List<Chapter>)

data class Lesson(val chapter: String, val id: String, val title: String, val file: String, val symbols: List<String>, val text: String)

/** A lesson as written for the file content of [digest]. */
internal data class KeptLesson(val digest: String, val lesson: Lesson)

/**
 * The guided walkthrough of the open folder: a chapter per top folder, a lesson per source file
 * that declares something. Lessons and tutor answers are written by the AI; a lesson is kept until
 * its file changes.
 */
class CourseManager(dir: Path, private val workspace: WorkspaceManager, private val models: () -> AiModels) {
    private val files = JsonFiles(dir)

    suspend fun outline(): Outline {
        val root = workspace.root ?: throw CourseException(409, "Open a folder first.")
        // Only files whose workspace outline is non-empty become lessons. The chapter is the first
        // path segment; a file at the top level goes under ".".
        val byChapter = workspace.tree().files
            .filter { workspace.outline(it).isNotEmpty() }
            .groupBy { if ('/' in it) it.substringBefore('/') else "." }
        // Chapters are taken in folder order, 12 at most, and each keeps its first 12 paths in
        // sorted order. For example, "src/App.kt" gets the lesson id "src-app-kt" and the title
        // "App.kt".
        val chapters = byChapter.entries.sortedBy { it.key }.take(MAX_CHAPTERS).map { (folder, paths) ->
            Chapter(slug(folder), if (folder == ".") "The top folder" else folder,
                paths.sorted().take(MAX_LESSONS).map { LessonRef(slug(it), it.substringAfterLast('/'), it) })
        }
        return Outline(root.toString(), chapters)
    }

    suspend fun lesson(chapter: String, lesson: String): Lesson {
        val ref = find(chapter, lesson)
        val source = workspace.file(ref.file).decodeToString()
        val symbols = workspace.outline(ref.file).map { "${it.kind} ${it.name} (line ${it.startLine})" }
        // find has already called outline, and outline refuses when no folder is open, so root is
        // non-null here. Each lesson is stored under a folder-specific name, then
        // chapter/lesson.json.
        val name = "${folderFile(workspace.root!!).removeSuffix(".json")}/$chapter/$lesson.json"
        val stamp = digest(source)
        // A kept lesson is good while its file reads the same.
        val kept = files.read(name, object : TypeReference<KeptLesson?>() {}) { null }
        // A stored lesson is reused only when its digest equals the hash of the current source
        // text. Any edit to the file makes the AI write the lesson again, and the new one replaces
        // the stored one.
        if (kept != null && kept.digest == stamp) return kept.lesson
        val text = models().ask(LESSON_ROLE, "File ${ref.file} declares:\n${symbols.joinToString("\n")}\n\n${excerpt(source)}").text
        return Lesson(chapter, lesson, ref.title, ref.file, symbols, text).also { files.write(name, KeptLesson(stamp, it)) }
    }

    suspend fun ask(request: TutorRequest): TutorAnswer {
        val question = request.question.trim()
        if (question.isEmpty()) throw CourseException(400, "Ask a question.")
        // File context is added only when both chapter and lesson are given and non-blank;
        // otherwise the model gets just the question.
        val context = if (request.chapter.isNullOrBlank() || request.lesson.isNullOrBlank()) ""
        else find(request.chapter, request.lesson).let { "The learner reads ${it.file}:\n${excerpt(workspace.file(it.file).decodeToString())}\n\n" }
        return TutorAnswer(models().ask(TUTOR_ROLE, context + "Question: " + question).text, request.chapter, request.lesson)
    }

    private suspend fun find(chapter: String, lesson: String): LessonRef =
        outline().chapters.firstOrNull { it.id == chapter }?.lessons?.firstOrNull { it.id == lesson }
            ?: throw CourseException(404, "There is no lesson $lesson in chapter $chapter.")

    private companion object {
        const val MAX_CHAPTERS = 12
        const val MAX_LESSONS = 12
        const val LESSON_ROLE = "You teach a newcomer how a code base works. Explain this file: what it is for, its main parts and how they fit together. Be short and concrete."
        const val TUTOR_ROLE = "You are a patient tutor helping someone learn a code base. Answer the question plainly, citing the code when it helps."

        // Any run of characters outside a-z and 0-9 becomes one dash, and dashes at either end are
        // dropped. So "src/Main.kt" becomes "src-main-kt", and "." becomes empty, which turns into
        // "top".
        fun slug(text: String) = text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "top" }

        // Only the first 200 lines of a file are sent to the model.
        fun excerpt(source: String) = source.lines().take(200).joinToString("\n")

        fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
