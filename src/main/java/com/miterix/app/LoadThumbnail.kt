/*
 * Converts the result of Media.bitmap(path, 240) to a Compose ImageBitmap, and returns null when
 * that result is null.
 */
package com.miterix.app

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadThumbnail(path: String): ImageBitmap? =
    Media.bitmap(path, 240)?.asImageBitmap()
