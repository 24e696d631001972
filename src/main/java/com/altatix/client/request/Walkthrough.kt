package com.altatix.client.request

/** Asks the AI to tell the call sequence of [symbol] about [focus]; [fresh] skips the one told before. */
data class FlowDrawRequest(val symbol: String, val focus: String = "", val fresh: Boolean = false)

/** A walk through [symbol] with the [inputs] it is given, by name. */
data class WalkEvalRequest(val symbol: String, val inputs: Map<String, String> = emptyMap())

/** Asks for [symbol] and what it calls to be explained, about [question]. */
data class WalkthroughRequest(val symbol: String, val question: String = "")
