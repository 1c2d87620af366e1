/*
 * Builds the lazy-list rows for a contact list and for one chat's messages from Compose
 * MutableState holders, and handles back navigation between the two. The selected slot state links
 * them: tapping a contact row writes its slotIndex there, and the back handler clears it along
 * with the message list. Each private helper here only reads or writes a single state's value, so
 * a write recomposes whatever reads that state.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.rlgram.network.DecoyContactDto
import com.example.rlgram.network.DecoyMessageDto
import com.example.rlgram.network.PaymentMethodDto
import com.example.rlgram.network.PremiumBadgeStyleDto
import com.example.rlgram.network.PremiumPlanDto
import com.example.rlgram.ui.theme.RLGramExtraColors

// State readers and writers, list item builders and the back-press handler used by
// the premium and decoy screens.

// Leaves the open chat and returns to the contact list, or leaves the screen when no chat is open.
internal fun handleBackPress(onBack: () -> Unit, selectedSlot: MutableState<Int?>, messages: MutableState<List<DecoyMessageDto>>) {
    // A non-null slot means a chat is open; both the slot and its messages are cleared so the
    // screen returns to the contact list without leftover messages, and the return keeps onBack
    // from also firing.
    if (readSelectedSlot(selectedSlot) != null) {
        setSelectedSlot(selectedSlot, null)
        setMessages(messages, emptyList())
        return
    }
    onBack.invoke()
}

/**
 * Adds one clickable row per contact, labelled with its slotIndex; a tap stores that slotIndex in
 * selectedSlot, which handleBackPress later clears.
 */
internal fun contactItems(contacts: MutableState<List<DecoyContactDto>>, selectedSlot: MutableState<Int?>, scope: LazyListScope) {
    val items = readContacts(contacts)
    // slotIndex is the item key, so it must be unique within the list, since Compose lazy lists
    // reject duplicate keys.
    scope.items(items, key = { it.slotIndex }) { contact ->
        Text(
            text = contact.slotIndex.toString(),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { setSelectedSlot(selectedSlot, contact.slotIndex) }
        )
    }
}

/**
 * Adds one non-clickable row per message, labelled with its id and drawn in the scheme's onSurface
 * color.
 */
internal fun messageItems(messages: MutableState<List<DecoyMessageDto>>, colors: RLGramExtraColors, scheme: ColorScheme, scope: LazyListScope) {
    val items = readMessages(messages)
    // Message ids key the rows and likewise must not repeat within one list.
    scope.items(items, key = { it.id }) { message ->
        Text(
            text = message.id.toString(),
            color = scheme.onSurface
        )
    }
}

private fun readContacts(state: MutableState<List<DecoyContactDto>>): List<DecoyContactDto> {
    return state.value
}

private fun setContacts(state: MutableState<List<DecoyContactDto>>, value: List<DecoyContactDto>) {
    state.value = value
}

private fun readSelectedSlot(state: MutableState<Int?>): Int? {
    return state.value
}

/**
 * Writing null here is what handleBackPress treats as no chat being open.
 */
private fun setSelectedSlot(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readMessages(state: MutableState<List<DecoyMessageDto>>): List<DecoyMessageDto> {
    return state.value
}

private fun setMessages(state: MutableState<List<DecoyMessageDto>>, value: List<DecoyMessageDto>) {
    state.value = value
}

private fun setPlans(state: MutableState<List<PremiumPlanDto>>, value: List<PremiumPlanDto>) {
    state.value = value
}

private fun setPaymentMethods(state: MutableState<List<PaymentMethodDto>>, value: List<PaymentMethodDto>) {
    state.value = value
}

private fun setBadgeStyles(state: MutableState<List<PremiumBadgeStyleDto>>, value: List<PremiumBadgeStyleDto>) {
    state.value = value
}

private fun readText(state: MutableState<String>): String {
    return state.value
}

private fun setTitle(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
