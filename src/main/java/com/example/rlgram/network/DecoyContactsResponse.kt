/*
 * Gson body whose "contacts" field holds the list of DecoyContactDto entries.
 */
package com.example.rlgram.network

data class DecoyContactsResponse(val contacts: List<DecoyContactDto>)
