/*
 * Reads and checks license tokens. A token is "<payload>.<signature>", where the signature is
 * Ed25519 over the payload's base64url text and the payload decodes to a JSON Grant. verify
 * returns null for any token that is malformed, wrongly signed or issued for another nonce or key.
 * It also returns null when the token's span is too long. The key helpers decode base64url X.509
 * and PKCS#8 forms for the same algorithm.
 */
package com.altatix.license

import com.altatix.client.Json
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * A subscription grant, signed by the account service: `<payload>.<signature>`, both base64url,
 * the payload a JSON object naming the nonce and installation key it was issued for.
 */
object LicenseToken {
    data class Grant(val nonce: String, val device: String, val issuedAt: Long, val expiresAt: Long)

    fun publicKey(encoded: String): PublicKey =
        KeyFactory.getInstance(DeviceProof.ALGORITHM).generatePublic(X509EncodedKeySpec(decode(encoded)))

    fun privateKey(encoded: String): PrivateKey =
        KeyFactory.getInstance(DeviceProof.ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(decode(encoded)))

    /**
     * The grant in [token] if [key] signed it for this [nonce] and [devicePublicKey], and it lasts
     * no longer than [maxLifetimeSeconds]; null otherwise.
     */
    fun verify(token: String, key: PublicKey, nonce: String, devicePublicKey: String, maxLifetimeSeconds: Long): Grant? =
        runCatching {
            /**
             * The token must hold exactly one dot: "a.b.c" splits into three parts and gives null.
             * The return leaves verify itself, because runCatching is inline.
             */
            val (payload, signature) = token.split('.').takeIf { it.size == 2 } ?: return null
            val verifier = Signature.getInstance(DeviceProof.ALGORITHM)
            verifier.initVerify(key)
            /**
             * The signature covers the encoded payload text, so it is checked before anything is
             * decoded.
             */
            verifier.update(payload.toByteArray(Charsets.US_ASCII))
            if (!verifier.verify(decode(signature))) return null
            /**
             * Bad base64 or JSON throws inside runCatching and becomes null.
             */
            Json.mapper.readValue(decode(payload), Grant::class.java)
        }.getOrNull()?.takeIf {
            // With issuedAt 1000 and expiresAt 87400, the span is 86400: it passes a limit of
            // 86400 and fails a limit of 3600. A grant with expiresAt not after issuedAt is always
            // refused.
            it.nonce == nonce && it.device == devicePublicKey &&
                it.expiresAt > it.issuedAt && it.expiresAt - it.issuedAt <= maxLifetimeSeconds
        }
}
