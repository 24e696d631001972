package com.altatix.tracer.adapter

import java.nio.file.Path

/** How the listening ports of processes are read. */
object ListeningPorts {
    /** lsof, which lists the sockets a process holds. */
    val LSOF: Path = Path.of("/usr/bin/lsof")
}
