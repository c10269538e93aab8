/*
 * Holds fixed Compose Color constants, each an opaque ARGB literal with alpha FF.
 */
package com.miterix.app

import androidx.compose.ui.graphics.Color

object G {
    /** Dark theme palette. */
    val Bg = Color(0xFF0A0A0F)
    val Card = Color(0xFF15151C)
    val Card2 = Color(0xFF1E1E28)
    val Muted = Color(0xFF8B8B9C)
    val Good = Color(0xFF34D399)
    val Warn = Color(0xFFFBBF24)
    val Bad = Color(0xFFF87171)
}
