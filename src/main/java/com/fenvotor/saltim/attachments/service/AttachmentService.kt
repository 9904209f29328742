/*
 * Helpers for attachments read through the app's content resolver: Base64 text from bytes, MIME
 * type and extension lookups through Android's MimeTypeMap, and image orientation and rotation.
 * The methods share no state and can be called in any order, and the degrees from getOrientation
 * can be passed to rotateImage as its angle.
 */
package com.fenvotor.saltim.attachments.service

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import com.fenvotor.saltim.SaltIMApplication

class AttachmentService {

    private val tempFileString: String = "temp999007111"
    fun bytesToBase64(bytes: ByteArray?): String? {
        // Null and empty input both give null, not an empty string, and NO_WRAP keeps the output
        // on one line.
        return if (bytes == null || bytes.isEmpty()) null else Base64.encodeToString(
            bytes,
            Base64.NO_WRAP
        )
    }

    fun getExtensionFromMimeType(mime: String): String? {
        // Prefixes are tried in order and the first match wins: "mp4" is tried bare, then as
        // "image/mp4", then as "video/mp4". The empty prefix lets a full type such as "image/png"
        // pass unchanged.
        var mimeAlter = listOf("","image/","video/","audio/", "application/")
        // "3ga" skips the loop and maps straight to the extension for audio/3gpp.
        if (mime == "3ga") {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType("audio/3gpp")
        }
        for (mt in mimeAlter) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mt+"$mime")?.let {
                return it
            }
        }
        return null
    }

    fun getMimeTypeFromUri(uri: Uri) : String?{
        val contentResolver = SaltIMApplication.getContext().contentResolver

        var mimeType : String? = contentResolver.getType(uri)
        // The URL extension is only a fallback for when the resolver reports no type.
        if (mimeType == null) {
            val extension: String? = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            mimeType = extension?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
            }
            // An extension containing "3ga" forces audio/3gpp and overrides any MimeTypeMap
            // result.
            if (extension != null && extension.isNotEmpty() && extension.contains("3ga")) {
                mimeType = "audio/3gpp"
            }
        }
        return mimeType
    }

    fun getOrientation(selectedImage: Uri): Int {
        var orientation = 0
        val filePathColumn = arrayOf(MediaStore.Images.Media.ORIENTATION)
        val c: Cursor? = SaltIMApplication.getContext().applicationContext.contentResolver.query(selectedImage, filePathColumn,
            null, null, null)
        if (c != null) {
            val inOrientation: Int = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)
            // The orientation stays 0 when the cursor has no row or the value is null.
            if (c.moveToFirst() && !c.isNull(inOrientation)) {
                orientation = c.getInt(inOrientation)
            }
            c.close()
        }
        return orientation
    }

    fun rotateImage(source: Bitmap?, angle: Int): Bitmap? {
        if(source == null){
            return source
        }
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // The true flag filters the rotated pixels, and a 90 or 270 degree turn swaps the width
        // and height.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)
    }
}
