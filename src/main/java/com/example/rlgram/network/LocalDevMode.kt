package com.example.rlgram.network

/**
 * Как телефон должен достучаться до бэкенда на **вашем ПК** при локальной разработке.
 */
enum class LocalDevMode {
    /** Эмулятор Android Studio → хост ПК. */
    Emulator,

    /**
     * Физический телефон по USB с проброшенным портом backend’а.
     */
    UsbAdbReverse,

    /** Телефон по Wi‑Fi в той же подсети, что и ПК. */
    WifiLan,
}
