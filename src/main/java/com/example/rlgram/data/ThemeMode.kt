/*
 * Lists the theme choices the app can store.
 */
package com.example.rlgram.data

enum class ThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
    ;

    companion object {
        /**
         * Null, unknown or differently cased names fall back to SYSTEM.
         */
        fun fromStored(value: String?): ThemeMode =
            entries.firstOrNull { it.name == value } ?: SYSTEM
    }
}
