package com.altatix.cli

import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

/**
 * Line-per-message reader for stdin. The stdin-watch thread (and only that thread) reads
 * [System.in] and hands each line to the handler set via [follow]. When stdin ends, the process
 * exits.
 */
object StdinLines {
    fun follow(handler: (String) -> Unit) {
        this.handler.set(handler)
    }

    /**
     * The handler may be set from another thread; the atomic reference makes the change visible to
     * stdin-watch.
     */
    private val handler = AtomicReference<((String) -> Unit)?>(null)

    fun start() {
        // Daemon, so this thread never keeps the JVM alive by itself.
        Thread.ofPlatform().daemon().name("stdin-watch").start {
            // A throwing handler is ignored so later lines still reach it; a line with no handler
            // yet is dropped.
            runCatching {
                // A read error ends the loop the same way end of input does, so the process exits.
                InputStreamReader(System.`in`, Charsets.UTF_8).buffered().forEachLine { line ->
                    runCatching { handler.get()?.invoke(line) }
                }
            }
            // stdin is gone: exit.
            exitProcess(0)
        }
    }
}
