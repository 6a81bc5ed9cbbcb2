package com.pelreno.lemuroid.lib.library

import java.io.Serializable

/** The emulator core that a system's games run on. */
data class SystemCoreConfig(val coreName: String) : Serializable
