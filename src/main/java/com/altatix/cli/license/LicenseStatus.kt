/*
 * Carries license state, login ability, expiry, account fields and usage-sharing flag.
 */
package com.altatix.cli.license

data class LicenseStatus(
  val enforced: Boolean,
  val valid: Boolean,
  val message: String,
  val development: Boolean,
  val canLogin: Boolean,
  val expiresAt: Long? = null,
  val firstSignIn: Boolean = false,
  val email: String? = null,
  val name: String? = null,
  val picture: String? = null,
  val usageSharing: Boolean = false,
)
