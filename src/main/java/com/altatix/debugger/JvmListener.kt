/*
 * Opens a JDI socket listener on a free loopback port and builds the jdwp agent option that points
 * JVMs at it. A daemon thread accepts each JVM that connects and passes it to the callback,
 * disposing of it if the callback throws. follow then drains that JVM's event queue on its own
 * thread, resuming each event set unless a handler throws Hold, and calls gone when the loop ends.
 */
package com.altatix.debugger

import com.sun.jdi.Bootstrap
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.Event
import com.sun.jdi.event.VMDisconnectEvent
import java.net.InetAddress

/**
 * Listens on a free loopback port for JVMs started with [options]; each one that connects is
 * handed to [accepted] while it still waits, suspended: [follow] lets it go with its start event,
 * after the requests are made.
 */
class JvmListener(private val accepted: (VirtualMachine) -> Unit) : AutoCloseable {
    /**
     * first throws if the JDK offers no listening connector by this name.
     */
    private val connector = Bootstrap.virtualMachineManager().listeningConnectors().first { it.name() == "com.sun.jdi.SocketListen" }
    private val args = connector.defaultArguments().also {
        it.getValue("localAddress").setValue(InetAddress.getLoopbackAddress().hostAddress)
        // Port 0 lets the system pick a free port; the real one comes back in the address
        // startListening returns.
        it.getValue("port").setValue("0")
    }
    private val address: String = connector.startListening(args)

    /** The JVM option that makes a JVM connect here and wait; JAVA_TOOL_OPTIONS carries it to every JVM of a run. */
    val options = "-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address=$address"

    init {
        // A run may start more than one JVM (a build tool and its forks): each must find us listening.
        Thread.ofPlatform().daemon().name("jdwp-listen").start {
            while (true) {
                // accept blocks until a JVM connects; any failure, such as the one after close
                // stops listening, ends the loop.
                val vm = try { connector.accept(args) } catch (_: Exception) { break }
                // A failing callback only disposes of that JVM's mirror; the accept loop keeps
                // running.
                runCatching { accepted(vm) }.onFailure { runCatching { vm.dispose() } }
            }
        }
    }

    override fun close() {
        runCatching { connector.stopListening(args) }
    }

    companion object {
        /** The JDK's own classes and Kotlin's, which neither breakpoints nor recordings step into. */
        val JDK = listOf("java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*", "kotlin.*", "kotlinx.*")

        /** Hands each event of [vm] to [handle] on a thread of its own until the JVM goes. */
        fun follow(vm: VirtualMachine, handle: (Event) -> Unit, gone: () -> Unit) {
            Thread.ofPlatform().daemon().name("jdwp-events").start {
                try {
                    while (true) {
                        val set = vm.eventQueue().remove()
                        var resume = true
                        for (event in set) {
                            // Returning here skips resume, and the finally still calls gone.
                            if (event is VMDisconnectEvent) return@start
                            // A handler that keeps the thread stopped (a pause) says so by throwing Hold.
                            try {
                                // Hold extends RuntimeException, so it must be caught ahead of
                                // Exception or a pause would be logged as an unreadable event.
                                handle(event)
                            } catch (_: Hold) {
                                resume = false
                            } catch (e: Exception) {
                                // One event that cannot be read must not end the session.
                                System.err.println("JDWP event $event: $e")
                            }
                        }
                        // One Hold anywhere in the set keeps the whole set suspended.
                        if (resume) set.resume()
                    }
                } catch (_: Exception) {
                    // The JVM went away mid-read.
                } finally {
                    // Runs however the loop ends: a disconnect, a failed read or an error thrown
                    // out of it.
                    gone()
                }
            }
        }
    }

    /** Thrown by an event handler to leave the event's thread suspended. */
    class Hold : RuntimeException(null, null, false, false)
}
