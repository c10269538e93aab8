/*
 * Holds fixed Compose Color constants, each an opaque ARGB literal with alpha FF.
 */
package com.miterix.app

import androidx.compose.ui.graphics.Color

object G {
    /** Dark theme palette. */
    val bg = Color(0xFF0A0A0F)
    val card = Color(0xFF15151C)
    val card2 = Color(0xFF1E1E28)
    val muted = Color(0xFF8B8B9C)
    val good = Color(0xFF34D399)
    val warn = Color(0xFFFBBF24)
    val bad = Color(0xFFF87171)
}
