package com.miterix.app

/** The app's shipped defaults — tracked apps and accent colours. */
object Config {
    /** Default apps Grind tracks. */
    val DEFAULT_TRACKED = linkedMapOf(
        "com.google.android.youtube" to "YouTube",
        "com.brave.browser" to "Brave",
        "com.android.chrome" to "Chrome",
        "com.facebook.katana" to "Facebook",
        "com.facebook.lite" to "Facebook Lite",
        "com.instagram.android" to "Instagram",
        "com.instagram.lite" to "Instagram Lite"
    )

    /** Accent palette (ARGB). */
    val ACCENTS = listOf(
        0xFFFF5A36, // orange
        0xFF8B5CF6, // violet
        0xFF22C55E, // green
        0xFF3B82F6, // blue
        0xFFEC4899, // pink
        0xFFEF4444, // red
        0xFFF59E0B  // amber
    )
}
