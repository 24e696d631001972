/*
 * Produces and checks installation proofs. sign feeds the bytes from signed to an Ed25519 signer
 * and returns the public key, action, nonce and signature. The key and signature are base64url;
 * the action and nonce stay as given. The companion also generates key pairs and checks that a
 * string decodes to a public key of the same algorithm.
 */
package com.altatix.license

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature

/**
 * This installation's signature over one [action] under a credential, made for the service's
 * nonce ([request]), so a proof cannot be replayed or moved to another credential.
 */
data class DeviceProof(val publicKey: String, val action: String, val request: String, val signature: String) {
    companion object {
        const val ALGORITHM = "Ed25519"

        fun sign(keys: KeyPair, token: String, action: String, nonce: String): DeviceProof {
            val signer = Signature.getInstance(ALGORITHM)
            signer.initSign(keys.private)
            signer.update(signed(token, action, nonce))
            // The public key is sent in its X.509 encoded form, the form LicenseToken.publicKey
            // reads back.
            return DeviceProof(encoded(keys.public.encoded), action, nonce, encoded(signer.sign()))
        }

        /** What is signed: the action, the nonce, and the credential's hash rather than the credential. */
        internal fun signed(token: String, action: String, nonce: String): ByteArray {
            // Only a SHA-256 of the credential's UTF-8 bytes is signed, encoded as 43 base64url
            // characters, so the proof never carries the credential itself.
            val credential = encode(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()))
            // Produces three newline-separated lines, for example "app-open:<id>:<version>", then
            // the nonce, then the hash.
            return "$action\n$nonce\n$credential".toByteArray()
        }

        fun encoded(bytes: ByteArray): String = encode(bytes)

        fun generate(): KeyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair()

        /** Is [publicKey] an encoded public key of the installation's kind. */
        fun validKey(publicKey: String): Boolean = runCatching { LicenseToken.publicKey(publicKey) }.isSuccess
    }
}
