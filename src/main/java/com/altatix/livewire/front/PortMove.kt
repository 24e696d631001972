/*
 * Rewrites every whole-number occurrence of one port in a launch's arguments, command and
 * environment values into another port. It also sets each configured environment name to the new
 * port when the launch leaves that name unset.
 */
package com.altatix.livewire.front

/** What a run is started with: the parts a port can be written in. */
data class Launch(val args: List<String>, val command: String?, val env: Map<String, String>)

/** Rewrites a port in a launch, so the app listens on another port than the one it declares. */
class PortMove(private val envNames: Set<String>) {
    fun move(launch: Launch, from: Int, to: Int): Launch {
        // The port only as a whole number, so 8080 is not found inside 18080.
        val port = Regex("(?<![0-9])$from(?![0-9])")
        val env = launch.env.mapValues { (_, v) -> port.replace(v, to.toString()) }.toMutableMap()
        // An app that reads its port from the environment gets it there too.
        envNames.forEach { name -> if (launch.env[name] == null) env[name] = to.toString() }
        // Example: moving 8080 to 9090 turns the argument "--port=8080" into "--port=9090" but
        // leaves "18080" as it is; a null command stays null.
        return Launch(launch.args.map { port.replace(it, to.toString()) }, launch.command?.let { port.replace(it, to.toString()) }, env)
    }

    companion object {
        /**
         * This instance also writes PORT into launches that have no PORT of their own.
         */
        val DEFAULT = PortMove(setOf("PORT"))
    }
}
