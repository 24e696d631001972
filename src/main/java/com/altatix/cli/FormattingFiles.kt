/*
 * Returns the workspace tree's file list for formatting, with no filtering here.
 */
package com.altatix.cli

internal suspend fun App.formattingFiles(): List<String> = workspace.tree().files
