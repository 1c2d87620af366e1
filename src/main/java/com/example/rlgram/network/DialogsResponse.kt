/*
 * Holds the list of dialog items returned for a dialog list.
 */
package com.example.rlgram.network

data class DialogsResponse(
    val dialogs: List<DialogItemDto>
)
