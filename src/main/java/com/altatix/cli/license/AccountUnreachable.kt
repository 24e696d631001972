package com.altatix.cli.license

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.http.HttpTimeoutException

import javax.net.ssl.SSLException

/**
 * What a failure to reach the account service looks like to whoever ran a command, and what the
 * log keeps of it.
 */
object AccountUnreachable {

    /** What to tell the person running the command. */
    fun sentence(failure: IOException): String = when (kind(failure)) {
        // Connect timeouts land here too, since HttpConnectTimeoutException extends
        // HttpTimeoutException.
        Kind.SLOW -> "The account service took too long to answer. Check the connection and try signing in again."
        Kind.UNTRUSTED -> untrusted
        Kind.NO_ROUTE -> "Could not reach the account service. " +
            "Check the internet connection, and any VPN or proxy, then try signing in again."
        // Reached when none of the first eight links is a timeout, SSL, unknown-host or connect
        // failure, such as a chain of plain IOExceptions.
        null -> "Could not reach the account service. Try signing in again."
    }

    /** What the log keeps: each link of the cause chain, up to eight, with its class and message. */
    fun logged(failure: IOException): String =
        failure.causalChain().take(8).joinToString(" ← ") { "${it.javaClass.name}: ${it.message}" }

    /** The first recognised failure within eight links of the cause chain. */
    private fun kind(failure: IOException): Kind? =
        failure.causalChain().take(8).firstNotNullOfOrNull { error ->
            when (error) {
                is HttpTimeoutException -> Kind.SLOW
                is SSLException -> Kind.UNTRUSTED
                is UnknownHostException, is ConnectException -> Kind.NO_ROUTE
                else -> null
            }
        }

    /** Itself first, then each cause in turn. */
    private fun Throwable.causalChain() = generateSequence(this) { it.cause }

    private const val untrusted =
        "The connection to the account service was not trusted. " +
            "Antivirus or a network that inspects secure connections can cause this: " +
            "try another network, or allow WTFCode through it, then sign in again."

    /**
     * The nearest matching link decides: a timeout caused by an SSLException reads as SLOW, not
     * UNTRUSTED.
     */
    private enum class Kind { SLOW, UNTRUSTED, NO_ROUTE }
}
