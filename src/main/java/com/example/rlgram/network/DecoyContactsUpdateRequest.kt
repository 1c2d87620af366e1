/*
 * Wraps a list of DecoyContactDto values in one object.
 */
package com.example.rlgram.network

data class DecoyContactsUpdateRequest(val contacts: List<DecoyContactDto>)
