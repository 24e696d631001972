/*
 * Holds a required email plus an optional name and picture.
 */
package com.altatix.cli.license

internal data class Profile(
  val email: String,
  val name: String?,
  val picture: String?,
)
