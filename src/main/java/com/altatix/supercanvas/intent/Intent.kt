/*
 * A text to classify, and the kind understand picked for it.
 */
package com.altatix.supercanvas.intent

data class IntentRequest(val text: String = "", val model: String? = null)

data class Intent(val kind: String, val goal: String)
