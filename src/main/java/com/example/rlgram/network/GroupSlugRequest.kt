/*
 * Request body holding a single required slug string for a group.
 */
package com.example.rlgram.network

data class GroupSlugRequest(val slug: String)
