/*
 * Holds a fixed list of five review lenses, each an id, a label and the prompt the model reads.
 * responses gives them in this order and of finds one by id.
 */
package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewLensResponse

/** The points of view a review draft can take; each is a prompt the model reads. */
object ReviewLenses {
    private val all = listOf(
        ReviewLensResponse("correctness", "Correctness", "Find bugs: wrong logic, missed cases, broken error handling."),
        ReviewLensResponse("security", "Security", "Find security problems: injection, secrets, unchecked input, unsafe defaults."),
        ReviewLensResponse("tests", "Tests", "Find behaviour the change adds or alters that no test covers."),
        ReviewLensResponse("readability", "Readability", "Find code that is hard to follow: names, long functions, misleading comments."),
        ReviewLensResponse("performance", "Performance", "Find needless work: repeated queries, quadratic loops, blocking calls."),
    )

    fun responses(): List<ReviewLensResponse> = all

    /**
     * The match is exact and case-sensitive, and an unknown id gives null.
     */
    fun of(id: String): ReviewLensResponse? = all.firstOrNull { it.id == id }
}
