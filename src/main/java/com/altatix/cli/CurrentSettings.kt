/*
 * Returns the current formatter settings by delegating to the store's get().
 */
package com.altatix.cli

import com.altatix.client.request.FormatterSettings
import com.altatix.formatter.FormatterSettingsStore

internal suspend fun FormatterSettingsStore.currentSettings(): FormatterSettings = get()
