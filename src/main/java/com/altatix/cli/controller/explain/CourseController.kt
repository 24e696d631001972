package com.altatix.cli.controller.explain

import com.altatix.course.CourseManager
import com.altatix.course.tutor.TutorRequest
import com.altatix.http.body
import com.altatix.http.json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * The guided walkthrough's routes: the course outline, single lessons and the tutor.
 */
class CourseController(private val course: CourseManager) {

    fun register(routes: Route) {
        // The course outline.
        routes.get("/api/course") { json(call, course.outline()) }

        // The tutor: answers a question about the course. The request body may be up to 200,000 bytes.
        routes.post("/api/course/ask") {
            val request = body(call, TutorRequest::class.java, 200_000)
            json(call, course.ask(request))
        }

        // One lesson on demand.
        routes.get("/api/course/{chapter}/{lesson}") {
            // Path parameters are read as they come. A missing one becomes an empty string and
            // goes to course.lesson unchanged, since nothing here checks or rejects it.
            val chapter = call.parameters["chapter"].orEmpty()
            val lesson = call.parameters["lesson"].orEmpty()
            json(call, course.lesson(chapter, lesson))
        }
    }
}
