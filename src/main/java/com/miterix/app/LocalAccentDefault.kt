/*
 * A function that returns the same constant colour on every call.
 */
package com.miterix.app

import androidx.compose.ui.graphics.Color

private object LocalAccentDefault : () -> Color {
    override fun invoke() = Color(0xFFFF5A36)
}
