/*
 * Holds a single title string, for use as a request body.
 */
package com.example.rlgram.network

data class GroupRenameRequest(
    val title: String
)
