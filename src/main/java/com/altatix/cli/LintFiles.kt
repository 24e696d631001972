/*
 * Returns the workspace tree's file list for linting, with no filtering here.
 */
package com.altatix.cli

internal suspend fun App.lintFiles(): List<String> = workspace.tree().files
