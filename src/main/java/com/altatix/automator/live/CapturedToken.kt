package com.altatix.automator.live

/** An Authorization header the page sent to [url]. */
data class CapturedToken(val url: String, val header: String)
