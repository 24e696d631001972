/*
 * Returns the workspace tree's file list for git, with no filtering here.
 */
package com.altatix.cli

internal suspend fun App.gitFiles(): List<String> = workspace.tree().files
