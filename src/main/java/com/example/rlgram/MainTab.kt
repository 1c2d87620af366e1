/*
 * Enum of the two main tab values, Dialogs and Profile.
 */
package com.example.rlgram

enum class MainTab {
    Dialogs,
    Profile,
}
