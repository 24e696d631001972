package com.altatix.client.response

/** The body of a refusal: a stable code for the UI and a sentence for the person. */
data class ErrorResponse(val code: String, val message: String)
