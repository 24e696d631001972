package com.altatix.cli.license

import java.security.KeyPair

/** Where the installation's key pair rests between runs. */
interface InstallationKeyring {
    /**
     * Load later finds these keys again by their public half.
     */
    fun store(keys: KeyPair)

    /** The keys previously stored whose public half matches. */
    fun load(publicKey: String): KeyPair
}
