package com.altatix.cli.controller.review

import com.altatix.findbugs.hunt.HuntEnd

/** Follow a turn to its end and hand back how the hunt ended. */
suspend fun FindBugsController.turnEnded(turnId: String): HuntEnd = ended(agents.follow(turnId, null))
