/*
 * Wraps one nullable GroupKeyWrapResponse, so callers must handle its absence.
 */
package com.example.rlgram.network

data class MyGroupKeyWrapResponse(val wrap: GroupKeyWrapResponse?)
