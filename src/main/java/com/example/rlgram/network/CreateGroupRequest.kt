/*
 * Request body for creating a group from a title and optional initial member ids.
 */
package com.example.rlgram.network

data class CreateGroupRequest(
    val title: String,
    val memberIds: List<Int> = emptyList()
)
