/*
 * Reads an optional ktor parameter as a non-negative Long and refuses bad values with an
 * ObservationRefusal of 400; for example, 5 gives 5, absent gives null, and -1 or 1.5 fails.
 */
package com.altatix.cli.controller.run

import com.altatix.observability.ObservationRefusal
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters

/** An optional numeric parameter: absent is `null`, not zero; negative or non-numeric values are refused. */
internal fun Parameters.number(name: String): Long? {
    val raw = get(name) ?: return null
    // Zero passes. Text beyond the Long range parses to null and gets the same 400 as non-numeric
    // input.
    return raw.toLongOrNull()?.takeIf { it >= 0 }
        ?: throw ObservationRefusal(HttpStatusCode.BadRequest.value, "$name must be a whole number.")
}
