/*
 * Reply wrapping the single UserDto found by a user search.
 */
package com.example.rlgram.network

data class SearchUserResponse(
    val user: UserDto,
)
