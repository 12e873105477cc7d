package com.ratel.node

import kotlin.system.exitProcess
import update.NodeConfig
import update.NodeLauncher
import update.NodeSetup
import update.UpdateCommand

/**
 * The start of ratel-node: with no argument it runs the node; `setup [TOKEN]` joins a Burrow,
 * `check` and `update` look for and install a newer release. Exits with the code each returns.
 */
fun main(args: Array<String>) {
    val config = NodeConfig.fromEnvironment()
    val code = when (args.firstOrNull()) {
        null -> {
            // Blocks for as long as the node runs; a stop request ends the process.
            NodeLauncher(config).start()
            0
        }
        "setup" -> NodeSetup.create(config).run(args.getOrNull(1))
        "check" -> UpdateCommand.runCheck(config)
        "update" -> UpdateCommand.runUpdate(config)
        else -> {
            System.err.println("Usage: ratel-node [setup [TOKEN] | check | update]")
            2
        }
    }
    exitProcess(code)
}
