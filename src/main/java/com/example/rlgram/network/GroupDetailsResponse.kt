/*
 * Wraps a single GroupDetailsDto under the JSON key conversation.
 */
package com.example.rlgram.network

data class GroupDetailsResponse(
    val conversation: GroupDetailsDto,
)
