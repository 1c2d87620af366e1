/*
 * Each function wraps a Compose MutableState that the caller creates and owns. Readers return its
 * current value and setters assign a new one, so the functions keep no state of their own and need
 * no call order. Writes go through Compose snapshot state, so a setter call lets composables that
 * read the same state recompose.
 */
package com.example.rlgram.ui

// Small helpers that read and write the Compose state used by the premium hub screen.

private fun premiumHubFlag1(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Overwrites the flag without reading or returning the previous value.
 */
private fun setPremiumHubFlag2(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun premiumHubFlag4(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
internal fun setPremiumHubFlag5(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
internal fun premiumHubText7(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun premiumHubText10(state: androidx.compose.runtime.MutableState<String>) = state.value
internal fun premiumHubText13(state: androidx.compose.runtime.MutableState<String>) = state.value
internal fun premiumHubText16(state: androidx.compose.runtime.MutableState<String>) = state.value
/**
 * Returns the stored list reference directly; the list is not copied or filtered here.
 */
internal fun premiumHubPlans19(state: androidx.compose.runtime.MutableState<List<com.example.rlgram.network.PremiumPlanDto>>) = state.value
private fun premiumHubPayments22(state: androidx.compose.runtime.MutableState<List<com.example.rlgram.network.PaymentMethodDto>>) = state.value
internal fun premiumHubFlag25(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun setPremiumHubFlag26(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun premiumHubText28(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun premiumHubFlag31(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
internal fun setPremiumHubFlag32(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
/**
 * The state is nullable, so this can return null, while premiumHubCount37 always returns an Int.
 */
internal fun premiumHubCount34(state: androidx.compose.runtime.MutableState<Int?>) = state.value
private fun premiumHubCount37(state: androidx.compose.runtime.MutableState<Int>) = state.value
/**
 * Any Int is stored as given; zero and negative values are not rejected.
 */
internal fun setPremiumHubCount38(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }
private fun premiumHubFlag40(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
internal fun setPremiumHubFlag41(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun premiumHubText43(state: androidx.compose.runtime.MutableState<String>) = state.value
/**
 * Like the plan and payment readers, returns the list held by the state as is.
 */
private fun premiumHubBadgeStyles46(state: androidx.compose.runtime.MutableState<List<com.example.rlgram.network.PremiumBadgeStyleDto>>) = state.value
private fun premiumHubFlag49(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Internal setters like this one can be called from anywhere in the module, while the private
 * functions here are reachable only within this file.
 */
internal fun setPremiumHubFlag50(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun premiumHubFlag52(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
internal fun setPremiumHubFlag53(state: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
