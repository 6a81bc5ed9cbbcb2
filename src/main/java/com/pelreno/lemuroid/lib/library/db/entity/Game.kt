/*
 * Serializable so the splash can pass a game to GameActivity as the GAME intent extra.
 */
package com.pelreno.lemuroid.lib.library.db.entity

import java.io.Serializable

data class Game(
    val id: Int,
    val fileName: String,
    val fileUri: String,
    val title: String,
    val systemId: String,
    val developer: String?,
    val coverUrl: String?,
    val addedAt: Long,
) : Serializable
