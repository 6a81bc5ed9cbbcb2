/*
 * A fixed registry that holds only snes, run on the snes9x core; findById throws
 * IllegalArgumentException for any other id.
 */
package com.pelreno.lemuroid.lib.library

class GameSystem(val id: String, val systemCoreConfigs: List<SystemCoreConfig>) {

    companion object {
        private val SYSTEMS = listOf(
            GameSystem("snes", listOf(SystemCoreConfig("snes9x"))),
        )

        fun findById(id: String): GameSystem =
            SYSTEMS.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown system: $id")
    }
}
