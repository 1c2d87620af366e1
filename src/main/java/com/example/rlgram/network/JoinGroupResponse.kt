/*
 * Response wrapping the group conversation returned after joining a group.
 */
package com.example.rlgram.network

data class JoinGroupResponse(val conversation: GroupConversationDto)
