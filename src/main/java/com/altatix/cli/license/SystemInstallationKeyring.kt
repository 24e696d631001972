/*
 * Keeps the installation key pair in the system keyring: store files the encoded private key under
 * the encoded public key as account, and load rebuilds the pair from that public key. Both go
 * through access, which turns keyring failures into IOException.
 */
package com.altatix.cli.license

import com.altatix.license.DeviceProof
import com.altatix.license.LicenseToken
import com.github.javakeyring.Keyring
import java.io.IOException
import java.security.KeyPair

/**
 * Keeps the installation's private key in the system keyring, under an account named after its
 * encoded public key.
 */
internal object SystemInstallationKeyring : InstallationKeyring {

    private const val SERVICE = "dev.wtfcode.desktop"

    override fun store(keys: KeyPair) {
        access { keyring ->
            keyring.setPassword(
                SERVICE,
                DeviceProof.encoded(keys.public.encoded),
                DeviceProof.encoded(keys.private.encoded)
            )
        }
    }

    override fun load(publicKey: String): KeyPair = access { keyring ->
        val public = LicenseToken.publicKey(publicKey)
        // The lookup uses the given string as the account, so it must match the encoding store
        // wrote.
        val private = keyring.getPassword(SERVICE, publicKey)
        KeyPair(public, LicenseToken.privateKey(private))
    }

    private fun <T> access(action: (Keyring) -> T): T = try {
        // use closes the keyring after each action.
        Keyring.create().use(action)
    } catch (error: LinkageError) {
        // A LinkageError is reported as the store being unavailable; any other Exception as a
        // locked store.
        throw IOException("The operating system credential store is unavailable.", error)
    } catch (error: Exception) {
        throw IOException("Unlock the operating system credential store or sign in again.", error)
    }
}
