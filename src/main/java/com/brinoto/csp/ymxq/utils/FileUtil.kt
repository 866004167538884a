package com.brinoto.csp.ymxq.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import java.io.File

object FileUtil {

    /**
     * Copies the file at filePath into the media store collection (e.g. the album's images or
     * videos) under displayName and mimeType. A failed copy is logged and its entry removed.
     */
    fun copyFileToAlbum(context: Context, filePath: String, collection: Uri, displayName: String?, mimeType: String?) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        val resolver = context.contentResolver
        // When the insert makes no row, the copy is dropped without a log line.
        val uri = resolver.insert(collection, values) ?: return
        try {
            // A null output stream throws here, so it takes the same path as a failed copy.
            resolver.openOutputStream(uri)!!.use { out -> File(filePath).inputStream().use { it.copyTo(out) } }
        } catch (e: Exception) {
            Log.e("TAG-album", "copy $filePath failed: ${e.message}")
            // Removing the row keeps an empty or half-written item out of the album.
            resolver.delete(uri, null, null)
        }
    }
}
