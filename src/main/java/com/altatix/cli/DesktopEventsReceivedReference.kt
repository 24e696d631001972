package com.altatix.cli

import com.altatix.workspace.watch.DesktopEvents

/**
 * [DesktopEvents.received] as a plain function reference that hands each received event on.
 */
internal class DesktopEventsReceivedReference(private val receiver: Any?) :
    (String) -> Unit {
    /**
     * Arity 1 is just the event string, since received does not suspend and returns nothing.
     */
    override fun invoke(p0: String) {
        (receiver as DesktopEvents).received(p0)
    }
}
