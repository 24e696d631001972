package com.altatix.cli.license

/** What this installation last knew of its own credential. */
data class InstalledLicense(val publicKey: String = "", val renewal: String? = null, val account: String? = null)
