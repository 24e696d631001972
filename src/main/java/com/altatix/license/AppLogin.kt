/*
 * Makes the two halves of a PKCE-style browser sign-in. The app keeps a random verifier, and the
 * account page receives only its challenge, the base64url SHA-256 of the verifier's ASCII text.
 * The file also defines the request and answer shapes for trading the code and asking for nonces,
 * and the base64url helpers the license code shares.
 */
package com.altatix.license

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** The app's side of a browser sign-in: a proof key the account page sees only as its hash. */
object AppLogin {
    /** What a code, renewal credential or nonce from the account service may look like. */
    val parameter = Regex("[A-Za-z0-9._~-]{16,4096}")

    private val random = SecureRandom()

    /**
     * 32 random bytes encode to 43 characters without padding, which is within the 16 to 4096 that
     * parameter allows.
     */
    fun verifier(): String = DeviceProof.encoded(ByteArray(32).also(random::nextBytes))

    fun challenge(verifier: String): String =
        DeviceProof.encoded(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}

/** Trades the sign-in code for a renewal credential bound to this installation's key. */
data class AppExchange(val code: String, val verifier: String, val publicKey: String)

data class AppRenewal(val renewal: String)

/** Asks for a nonce to sign with the installation's key. */
data class DeviceChallenge(val publicKey: String)

data class DeviceNonce(val nonce: String)

/** Base64url without padding, the encoding of every key and signature sent to the account service. */
private val base64 = Base64.getUrlEncoder().withoutPadding()

internal fun encode(bytes: ByteArray): String = base64.encodeToString(bytes)

/**
 * Accepts text with or without padding, so it reads back what encode writes.
 */
internal fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
