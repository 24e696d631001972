/*
 * Exposes the code review host's weekly query as a suspending function of an end date and a day
 * count.
 */
package com.altatix.cli

import com.altatix.client.response.github.GitHubWeekResponse
import java.time.LocalDate

/** Loads weekly pull request data. */
internal class PullRequestWeek(private val app: App) : suspend (LocalDate, Int) -> GitHubWeekResponse {
    override suspend operator fun invoke(end: LocalDate, days: Int): GitHubWeekResponse =
        app.codeReview.host.week(end, days)
}
