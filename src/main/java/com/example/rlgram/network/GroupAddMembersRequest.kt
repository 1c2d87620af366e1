/*
 * Request body adding group members by tags, user ids or both; each defaults to empty.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupAddMembersRequest(
    val tags: List<String> = emptyList(),
    @SerializedName("userIds")
    val userIds: List<Int> = emptyList()
)
