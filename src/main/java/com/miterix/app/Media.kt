/*
 * Handles the media used by the lock screen: copies picked content into a private media folder,
 * deletes it, gives display names and decodes preview bitmaps. A reference is either an absolute
 * file path or an "asset:" marker. Markers always count as existing and are never deleted. Video
 * versus image is decided only by the file extension.
 */
package com.miterix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object Media {
    private val VIDEO = setOf("mp4", "webm", "mkv", "3gp", "mov", "m4v")

    /**
     * Compares the lowercased text after the last dot; a path with no dot compares the whole path.
     */
    fun isVideo(p: String): Boolean = p.substringAfterLast('.').lowercase() in VIDEO

    fun exists(ref: String): Boolean = ref.startsWith("asset:") || File(ref).exists()

    // Display name without the internal uuid prefix (and without the asset: marker).
    fun name(ref: String): String =
        if (ref.startsWith("asset:")) ref.removePrefix("asset:")
        else File(ref).name.substringAfter('_')

    /**
     * Returns the copy's absolute path, or null if any step throws.
     */
    fun import(c: Context, uri: Uri): String? = try {
        var name = "file"
        c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Keeps "file" when the query has no row or the name is null.
            if (it.moveToFirst()) name = it.getString(0) ?: "file"
        }
        // If the display name lost its extension, recover it from the content MIME type.
        if (!name.contains('.')) {
            // An unknown MIME type gives no extension, and the name stays as it is.
            MimeTypeMap.getSingleton().getExtensionFromMimeType(c.contentResolver.getType(uri))
                ?.let { name = "$name.$it" }
        }
        val dir = File(c.filesDir, "media").apply { mkdirs() }
        // Six UUID characters, an underscore, then the sanitized name; for example, "My pic!.jpg"
        // becomes "a1b2c3_My_pic_.jpg", and name() strips up to that first underscore.
        val out = File(dir, "${UUID.randomUUID().toString().take(6)}_${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
        c.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
        out.absolutePath
    } catch (e: Exception) {
        null
    }

    fun delete(ref: String) {
        if (!ref.startsWith("asset:")) runCatching { File(ref).delete() }
    }

    fun bitmap(path: String, max: Int): Bitmap? = try {
        if (isVideo(path)) {
            MediaMetadataRetriever().run {
                try { setDataSource(path); getFrameAtTime(0L) } finally { release() }
            }
        } else {
            // The first pass reads only the dimensions and allocates no pixels.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, o)
            var s = 1
            // Only width is checked. For width 4000 and max 500, s goes 2 then 4, since 1000 is
            // not above 1000. If the size is unreadable, outWidth is negative and s stays 1.
            while (o.outWidth / s > max * 2) s *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = s })
        }
    } catch (e: Exception) {
        null
    }
}
