package com.altatix.client.migration

/** A migration file as the editor holds it, perhaps unsaved. */
data class MigrationText(val path: String = "", val text: String = "")
