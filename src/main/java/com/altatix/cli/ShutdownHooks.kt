package com.altatix.cli

/**
 * Run [stop] on this value at JVM exit, via a shutdown hook. Returns the value so the registration
 * chains with creation.
 */
fun <T> T.onExit(stop: (T) -> Unit): T {
    // The JVM starts hooks concurrently in no set order, so [stop] must not rely on other hooks.
    Runtime.getRuntime().addShutdownHook(Thread { stop(this) })
    return this
}

/** Close at JVM exit - the [onExit] form of [AutoCloseable.close]. */
fun <T : AutoCloseable> T.closeOnExit(): T = onExit { it.close() }
