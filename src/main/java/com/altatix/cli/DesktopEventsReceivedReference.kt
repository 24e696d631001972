package com.altatix.cli

import com.altatix.workspace.watch.DesktopEvents

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * [DesktopEvents.received] as a plain function reference that hands each received event on.
 */
private class DesktopEventsReceivedReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        DesktopEvents::class.java,
        "received",
        "received(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    /**
     * Arity 1 is just the event string, since received does not suspend and returns nothing.
     */
    override fun invoke(p0: String) {
        (receiver as DesktopEvents).received(p0)
    }
}
