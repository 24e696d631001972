/*
 * Holds the stress page as last shown in an atomic reference: put replaces it whole, desk reads
 * it, and it starts as an empty StressDesk.
 */
package com.altatix.stresstest.chat

import com.altatix.client.stresstest.StressDesk
import java.util.concurrent.atomic.AtomicReference

/** The stress page as last shown, so a chat about stress tests can read what the user sees. */
class StressDesks {
    private val desk = AtomicReference(StressDesk())

    fun put(desk: StressDesk) = this.desk.set(desk)

    fun desk(): StressDesk = desk.get()
}
