/*
 * Reply carrying a list of UserDto entries from a user search.
 */
package com.example.rlgram.network

data class SearchUsersResponse(
    val users: List<UserDto>
)
