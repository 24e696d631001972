/*
 * Prints download progress in megabytes to stderr, once per newly reached tenth of a known,
 * positive total.
 */
package com.altatix.cli.findbugs

import com.altatix.mobilepilot.InstallProgress
import kotlin.jvm.internal.Ref

internal fun reportDownloadProgress(
    progress: InstallProgress,
    told: Ref.LongRef,
) {
    val total = progress.total ?: return
    if (total <= 0L) return
    // Example: done 57 of total 200 gives tenth 2.
    val tenth = progress.done * 10 / total
    if (tenth <= told.element) return

    told.element = tenth
    System.err.println("Downloaded ${progress.done / FindBugsCommand.MEGABYTE} of ${total / FindBugsCommand.MEGABYTE} MB")
}
