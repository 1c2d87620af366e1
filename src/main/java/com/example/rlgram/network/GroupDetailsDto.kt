/*
 * Holds a group conversation's details as parsed from JSON, with @SerializedName mapping
 * snake_case keys such as member_count onto camelCase properties.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

/**
 * Optional values are nullable or carry defaults, and memberCount is a separate field from the
 * members list of GroupMemberDto.
 */
data class GroupDetailsDto(
    @SerializedName("conversation_id") val conversationId: Int,
    val type: String,
    val title: String? = null,
    @SerializedName("invite_token") val inviteToken: String? = null,
    @SerializedName("my_role") val myRole: String? = null,
    val members: List<GroupMemberDto> = emptyList(),
    @SerializedName("member_count") val memberCount: Int = 0,
    @SerializedName("channel_mode") val channelMode: Boolean = false,
    @SerializedName("hide_members") val hideMembers: Boolean = false,
    @SerializedName("public_slug") val publicSlug: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
)
