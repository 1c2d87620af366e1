/*
 * Response to group creation, holding the conversation as a non-null GroupConversationDto without
 * default.
 */
package com.example.rlgram.network

data class CreateGroupResponse(
    val conversation: GroupConversationDto
)
