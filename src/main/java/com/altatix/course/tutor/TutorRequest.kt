/*
 * Carries a tutor question with an optional chapter and lesson, and the answer tagged with that
 * same pair.
 */
package com.altatix.course.tutor

/** A question to the tutor, asked while reading [lesson] of [chapter] when those are given. */
data class TutorRequest(val question: String = "", val chapter: String? = null, val lesson: String? = null)

data class TutorAnswer(val answer: String, val chapter: String?, val lesson: String?)
