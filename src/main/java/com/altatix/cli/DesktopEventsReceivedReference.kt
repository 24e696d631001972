package com.altatix.cli

import com.altatix.workspace.watch.DesktopEvents

/**
 * [DesktopEvents.received] as a plain function reference that hands each received event on.
 */
internal class DesktopEventsReceivedReference(private val events: DesktopEvents) :
    (String) -> Unit {
    override fun invoke(line: String) {
        events.received(line)
    }
}
