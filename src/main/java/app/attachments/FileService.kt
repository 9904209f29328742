/*
 * Stores, decrypts, previews, sends and uploads chat attachments, each of which is kept in
 * app-private storage as an encrypted file. Outgoing files go through sendFile, which checks size
 * and name, encrypts the picked content into filesDir and hands a send request to the caller.
 * Readers such as the thumbnail builders, openAttachment and getAudioDuration first call
 * getAttachmentFile to decrypt into a temporary file whose name carries tempFilePrefix. Most of
 * them delete that copy when done, and deleteTempFiles removes any left behind. Static helpers in
 * the companion store downloads, upload with a PUT request, classify MIME types and open encrypted
 * streams using the application singleton instead of the injected context.
 */
package app.attachments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.DateUtils
import android.util.Size
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.conversation.IoUtils
import app.media.thumbnailFromThumbnailData
import app.xmpp.support.XmppConnectionHolder
import calls.events.actions.MessageRequests
import calls.events.actions.TaggedRequest
import chat.helpers.TextBuffer
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.ApiClientProvider
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.attachments.XEP0363
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.db.Attachment
import kotlinx.coroutines.Dispatchers
import repositories.AttachmentRepository
import la.DeviceInfoProvider
import preferences.PreferenceService
import ph.EncryptedInputStream
import ph.EncryptedOutputStream
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Instance methods use the injected context and preferences; the companion methods reach the
 * application through SaltIMApplication.AppHelper, so they can be called without an instance.
 */
class FileService(
    private val context: Context,
    private val replyService: TextBuffer,
    private val xmppConnectionService: XmppConnectionHolder,
    pdfPreviewProvider: PDFPreviewProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val mediaProvider: AttachmentRepository,
    private val preferenceService: PreferenceService?
)
{
    /**
     * Every temporary plaintext copy made by getAttachmentFile and getDecryptedVideoFile starts
     * with this prefix. deleteTempFiles and createTempImageFile repeat the same literal rather
     * than reading this field, so all three must change together.
     */
    private val tempFilePrefix = "temp999007111"
    // Max transferable file size in bytes
    private val maxFileSize = 100_000_000

    /**
     * HIGH gives 500 px squares for images and videos and a 752x353 crop for PDFs; LOW gives 200
     * px squares and a 301x141 crop.
     */
    enum class ThumbnailSize {
        LOW,
        HIGH
    }

    /**
     * TOO_LARGE is emitted only when the reported size exceeds maxFileSize; FAILED covers unknown
     * size, unknown name and failed local storage.
     */
    enum class SendResult {
        SUCCESS,
        FAILED,
        TOO_LARGE
    }

    /**
     * Decrypts the attachment to a temporary file and launches a viewer through a content URI with
     * read permission granted. The plaintext copy is not deleted here because the viewer reads it
     * after this method returns; deleteTempFiles clears it later.
     */
    fun openAttachment(context: Context, attachment: Attachment) {
        val openFileIntent = Intent(Intent.ACTION_VIEW)
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Grant intent permission to read the file
        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // isDecodableImage may itself decrypt and delete a separate temporary copy, so it runs
        // before the copy that is handed to the viewer.
        val isImage = isDecodableImage(attachment)
        val decryptedFile = getAttachmentFile(attachment)

        // Must use FileProvider to open file with intent
        if( isImage )
        {
            // When decryption fails, an image falls back to the stored local_path, which points at
            // the encrypted file.
            val uri = if(decryptedFile != null && decryptedFile.exists()) {
                FileProvider.getUriForFile(
                        context,
                        "${context.applicationContext.packageName}.fileprovider",
                        decryptedFile)
            }
            else {
                Uri.parse(attachment.local_path)
            }

            openFileIntent.setDataAndType(uri, "image/*")
        }
        else
        {
            // For non-images a failed decryption leaves the data URI null, so the intent carries
            // only the MIME type.
            openFileIntent.setDataAndType(
                decryptedFile?.let {
                    FileProvider.getUriForFile(
                            context,
                            "${context.applicationContext.packageName}.fileprovider",
                            it)
                },
                attachment.mime)
        }

        // With no matching activity the toast is shown instead of starting the intent, which would
        // otherwise throw ActivityNotFoundException.
        val activities = context.packageManager.queryIntentActivities(openFileIntent, 0)
        if(activities.size > 0)
        {
            val activityCount: Int = activities.size
            // True only when two or more apps can handle the intent; then non-images get a
            // chooser, while images always open directly.
            val isIntentSafe: Boolean = activityCount > 1

            if(isIntentSafe && !isImage) {
                val chooser: Intent =
                    Intent.createChooser(openFileIntent, context.getString(R.string.open))
                context.startActivity(chooser)
            } else {
                context.startActivity(openFileIntent)
            }
        }
        else
        {
            // Attempted to open unhandled file type
            Toast.makeText(context, R.string.no_apps_to_open_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the IO dispatcher and emits exactly one SendResult. Steps run in order: size, name,
     * local encryption, MIME lookup, request build. Each failure emits and returns before any
     * request is made, so makeRequest is called only on SUCCESS.
     */
    fun sendFile(
        uri: Uri,
        itemId: String,
        makeRequest: (MessageRequests.SendMessageRequest) -> Unit
    ): LiveData<SendResult> = liveData(Dispatchers.IO) {
        // -1 is the sentinel from getFileSize for a missing cursor, column or query error; with
        // maxFileSize of 100,000,000, a 100,000,001-byte file is rejected.
        val fileSize = getFileSize(uri)

        if(fileSize == -1L) {
            Timber.e("Could not determine file size")
            emit(SendResult.FAILED)
            return@liveData
        } else if(fileSize > maxFileSize) {
            Timber.e("File too large: $fileSize bytes")
            emit(SendResult.TOO_LARGE)
            return@liveData
        }

        // Get file name
        val fileName = getDisplayName(uri)

        if(fileName == null) {
            Timber.e("Could not determine file name")
            emit(SendResult.FAILED)
            return@liveData
        }

        // The same generated key is written into the attachment request and used to encrypt the
        // local copy, so the stored file can later be read with that key.
        val key = AttachmentUtils.generateKey()

        // Encrypt & store the uri locally
        val originFile = File(fileName)
        // The extension is taken from the display name, without a dot; encryptStreamToFile appends
        // it directly to the UUID, so "report.pdf" yields a file named "<uuid>pdf".
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(originFile.absolutePath)
        // encryptStreamToFile closes the opened stream, and its empty-string failure result is
        // turned into null here so both failure paths end at the next check.
        val localUri =
            openUriStream(uri)?.let { streamPre ->
                encryptStreamToFile(streamPre, fileExtension, key).takeIf { it.isNotEmpty() }
            }

        if(localUri == null) {
            Timber.e("Failed to store data locally")
            emit(SendResult.FAILED)
            return@liveData
        }

        // Get mime for the service
        val mime = getMimeType(uri)
            ?.run {
                // A type containing "3ga" has "video" swapped for "audio", so "video/3ga" becomes
                // "audio/3ga"; other types pass unchanged.
                when {
                    contains("3ga") -> replace("video", "audio")
                    else -> this
                }
            }

        val jids = ArrayList<String>()
        jids.add(itemId)

        val attachmentReq = AttachmentEx(itemId, key, null, mime, 0L, null, fileName)

            var textReq: String? = null

        // Pending reply text is taken and cleared so it is sent once, together with this
        // attachment, and not again with the next message.
        if(replyService.hasText()) {
            textReq = replyService.text
            replyService.text = null
        }

            // Create send message request
            val messageRequest = MessageRequests.SendMessageRequest(
                jids,
                "",
                attachmentReq,
                null,
                localUri,
                uri,
                mime,
                null,
                null,
                false,
                null,
                null,
                null,
                textReq,
                false,
                null,
                null,
                false,
                null
            )

        // Hand the request over to the caller
        makeRequest(messageRequest)

        // SUCCESS means the request was handed to makeRequest, not that it has been delivered.
        emit(SendResult.SUCCESS)
    }

    /**
     * Streams the contents read from c into a new file in filesDir through EncryptedOutputStream
     * keyed with key. Returns null after logging any failure; c and the underlying file stream are
     * closed in every case.
     */
    @Throws(IOException::class)
    private fun encryptToFile(c: EncryptedInputStream, mime: String, key: String): File? {
        val uuid = UUID.randomUUID().toString()
        // Tries the MIME string as given, then prefixed with "application/"; "image/png" gives
        // "png" and a name like "<uuid>.png".
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: MimeTypeMap.getSingleton().getExtensionFromMimeType("application/$mime")
        // A value starting with "." is treated as a ready suffix and appended as is.
        val name = if (mime.startsWith(".")) uuid + mime else uuid + "." + ext
        val encFile = File(context.filesDir, name)

        val fos = FileOutputStream(encFile)
        val eos = EncryptedOutputStream(fos, key.toCharArray())
        return try {
            // use closes the encrypting stream even when the copy throws; the finally block then
            // also closes fos and the source.
            eos.use {
                IoUtils.copyStream(
                        c,
                        it
                )
            }

            encFile
        } catch (e: Exception) {
            Timber.e(e)
            null
        } finally {
            fos.close()
            c.close()
        }

    }

    /**
     * Caution: Also closes the input stream after storing the file
     */
    fun encryptStreamToFile(stream: InputStream, extension: String, key: String): String {
        val name = UUID.randomUUID().toString() + extension
        val encFile = File(context.filesDir, name)

        val fos = FileOutputStream(encFile)
        val eos = EncryptedOutputStream(fos, key.toCharArray())
        return try {
            eos.use {
                IoUtils.copyStream(
                        stream,
                        it
                )
            }

            encFile.absolutePath

        } catch (e: Exception) {
            Timber.e(e)
            ""
        } finally {
            fos.close()
            stream.close()
        }
    }

    /**
     * Decrypts the attachment to a temporary file and scales it to a square thumbnail.
     */
    fun createImageThumbnail(attachment: Attachment, size: ThumbnailSize): Bitmap? {
        // The decrypted copy is deleted in the finally block whether or not a thumbnail was
        // produced.
        val decryptedFile = getAttachmentFile(attachment)
        var thumbnail: Bitmap? = null

        if(decryptedFile != null) {
            try {
                val pxSize = if(size == ThumbnailSize.HIGH) 500 else 200
                // On Q and later the platform builds the thumbnail within the requested bounds;
                // earlier versions decode the full image and stretch it to a square.
                thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    decryptedFile.run {
                        ThumbnailUtils.createImageThumbnail(
                            this,
                            Size(pxSize, pxSize),
                            null
                        )
                    }
                }
                else {
                    // Decodes the whole image into memory; a null decode makes createScaledBitmap
                    // throw, which the catch turns into a null result.
                    val raw = FileInputStream(decryptedFile.path).use { stream -> BitmapFactory.decodeStream(stream) }
                    raw.run {
                        Bitmap.createScaledBitmap(
                                this,
                                pxSize,
                                pxSize,
                                false
                        )
                    }
                }
            } catch(e: Exception) {
                Timber.e("Failed to get thumbnail from image")
            } finally {
                decryptedFile.delete()
            }
        }

        return thumbnail
    }

    /**
     * Blocking method that decrypts from local path -> file -> bitmap -> thumbnail
     */
    fun createPdfThumbnail(attachment: Attachment, size: ThumbnailSize): Bitmap? {
        // The ".pdf" ending in the temp name is kept for PdfRenderer input; the file is removed in
        // the finally block.
        val decryptedFile = getAttachmentFile(attachment, "pdf.pdf")
        var pdfBitmap: Bitmap? = null
        if(decryptedFile != null) {
            var descriptor: ParcelFileDescriptor? = null
            var renderer: PdfRenderer? = null
            try {
                descriptor = ParcelFileDescriptor.open(
                        decryptedFile,
                        ParcelFileDescriptor.MODE_READ_ONLY
                )
                renderer = PdfRenderer(descriptor)

                // Only the first page is rendered; an empty document leaves pdfBitmap null.
                if (renderer.pageCount > 0) {
                    val page = renderer.openPage(0)

                    // The bitmap is half the page size in each axis, so a 612x792 page yields
                    // 306x396.
                    pdfBitmap = Bitmap.createBitmap(
                            page.width / 2,
                            page.height / 2,
                            Bitmap.Config.ARGB_8888
                    )

                    if (pdfBitmap != null) {
                        val canvas = Canvas(pdfBitmap)
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(pdfBitmap, 0f, 0f, null)
                    }
                    // The page is rendered into the white-filled bitmap, scaled to fit it.
                    page.render(
                            pdfBitmap!!,
                            null,
                            null,
                            PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                    )
                    page.close()
                }
            } catch(e: Exception) {
                // Any failure while opening or rendering discards the partial bitmap so no
                // half-drawn preview is returned.
                pdfBitmap = null
            } finally {
                // renderer.close is wrapped in runCatching so a failure there still lets the
                // descriptor close and the temp file be deleted.
                runCatching { renderer?.close() }
                descriptor?.close()
                decryptedFile.delete()
            }

            // Convert full size bitmap into thumbnail
            return pdfBitmap?.let {
                when (size) {
                    ThumbnailSize.LOW -> ThumbnailUtils.extractThumbnail(
                            it,
                            301,
                            141
                    )
                    ThumbnailSize.HIGH -> ThumbnailUtils.extractThumbnail(
                            it,
                            752,
                            353
                    )
                }
            }
        }

        return null
    }

    /**
     * Decrypts the video to a temporary file and extracts a thumbnail from it.
     */
    fun createVideoThumbnail(attachment: Attachment, size: ThumbnailSize): Bitmap? {
        // Uses the same temp-copy pattern as the image thumbnail, with a ".mp4" ending on the temp
        // name.
        val localFile = getAttachmentFile(attachment, "video.mp4")
        var thumbnail: Bitmap? = null

        if(localFile != null) {
            try {
                val pxSize = if(size == ThumbnailSize.HIGH) 500 else 200

                // Before Q the MICRO_KIND thumbnail is used and the requested size is ignored.
                thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    localFile.run {
                        ThumbnailUtils.createVideoThumbnail(
                            this,
                            Size(pxSize, pxSize),
                            null
                        )
                    }
                }
                else {
                    localFile.run {
                        ThumbnailUtils.createVideoThumbnail(
                                this.path,
                                MediaStore.Video.Thumbnails.MICRO_KIND
                        )
                    }
                }
            } catch(e: Exception) {
                Timber.e("Failed to get thumbnail from video $e")
            } finally {
                localFile.delete()
            }
        }

        return thumbnail
    }

    /**
     * Deletes every entry directly under filesDir, which includes all encrypted attachments and
     * temporary copies, then records the cleanup flag. File.delete does not recurse, so non-empty
     * subdirectories stay.
     */
    fun clearInternalStorage(context: Context) {
        Timber.i("Deleting all files in internal storage.")

        val dir = File(context.filesDir.path)
        val files = dir.listFiles()

        if(files != null) {
            for (file in files)
            {
                Timber.i("Removing file from internal storage: %s", file.name)
                file.delete()
            }
        }
        Timber.i("Setting preferenceService.setHasInternalStorageBeenCleaned to TRUE")
        preferenceService?.setBoolean("internal_storage_cleaned", true)
    }

    /** True when an auto-delete period is set ("retention_period" in seconds, "-1" = none). */
    fun isRetentionPeriodSet(): Boolean =
        (preferenceService?.getString("retention_period", "-1") ?: "-1") != "-1"

    /** The auto-delete period in milliseconds, or null when none is set. */
    fun getRetentionPeriodMillis(): Long? =
        if (isRetentionPeriodSet()) preferenceService?.getString("retention_period", "-1")?.toLongOrNull()?.times(1000) else null

    /**
     * Reads the stored file through openEncryptedStream and writes it to a new file via
     * encryptToFile with the same key, returning null when the stream cannot be opened or copying
     * fails.
     */
    fun decryptAttachmentFile(attachment: Attachment): File? {
        var eFile: File? = null
        val mime = attachment.mime
        val stream = openEncryptedStream(attachment.local_path, attachment.key)

        if (stream != null) {
            try {
                eFile = encryptToFile(stream, mime, attachment.key)
            } catch(e: IOException) {
                Timber.e(e)
            }
        }

        return eFile
    }

    /**
     * The timestamp comes from the default locale's date-time format, and createTempFile adds its
     * own random part so names do not collide. This file lives under external pictures storage,
     * which deleteTempFiles does not scan.
     */
    fun createTempImageFile(): File {
        val timeStamp = DateFormat.getDateTimeInstance().format(
            Date()
        )
        val imageFileName = "temp999007111" + "JPEG_" + timeStamp + "_"
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        )
    }

    /**
     * Prefers stored thumbnail_data and only decrypts to generate a LOW thumbnail when that is
     * null or empty. PDF is checked before image and image before video; other types get null.
     */
    fun getThumbnail(attachment: Attachment): Bitmap? {
        return when {
            isPdfMime(attachment.mime) ->
                if (attachment.thumbnail_data == null || attachment.thumbnail_data!!.isEmpty()) createPdfThumbnail(
                        attachment,
                        ThumbnailSize.LOW
                ) else {
                    attachment.thumbnailFromThumbnailData()
                }
            isDecodableImage(attachment) ->
                if (attachment.thumbnail_data == null || attachment.thumbnail_data!!.isEmpty())
                    createImageThumbnail(
                            attachment,
                            ThumbnailSize.LOW
                    ) else {
                    attachment.thumbnailFromThumbnailData()
                }
            isVideoMime(attachment.mime) ->
                if (attachment.thumbnail_data == null || attachment.thumbnail_data!!.isEmpty())
                    createVideoThumbnail(
                            attachment,
                            ThumbnailSize.LOW
                    ) else {
                    attachment.thumbnailFromThumbnailData()
                }
            else -> null
        }
    }

    /**
     * Each call gets a fresh UUID-based temp name in filesDir, so concurrent callers do not share
     * files; the caller owns the result and must delete it. Null local_path or key yields null
     * without touching storage.
     */
    fun getAttachmentFile(attachment: Attachment, tempSuffix: String = ""): File? {
        val tempFile = File(
            SaltIMApplication.AppHelper.getInstance().applicationContext.filesDir,
            tempFilePrefix + UUID.randomUUID() + tempSuffix
        )

        val localPath = attachment.local_path
        val key = attachment.key
        return if(localPath != null && key != null) {
            decryptToFile(tempFile, localPath, key)
        } else {
            null
        }
    }

    /**
     * Uses one fixed name, so each call overwrites the previous decrypted video; FileOutputStream
     * truncates the existing file before writing.
     */
    fun getDecryptedVideoFile(path: String?, key: String): File? {
        val file = File(
            SaltIMApplication.AppHelper.getInstance().applicationContext.filesDir,
            tempFilePrefix + "mp4"
        )

        return decryptToFile(file, path, key)
    }

    /**
     * Decrypts to a temp audio file, reads its duration and formats it; a duration of "83500" ms
     * gives 83 seconds and "01:23". Any failure, including missing metadata, returns an empty
     * string, and the temp file is deleted in every path.
     */
    fun getAudioDuration(attachment: Attachment): String {
        val localFile = getAttachmentFile(attachment, "audio.3gpp")

        try
        {
            if(localFile != null) {
                val uri = localFile.path
                val metaRetriever = MediaMetadataRetriever()

                val dur: String? = try {
                    // release runs in a finally so the retriever is freed even when setDataSource
                    // throws.
                    metaRetriever.setDataSource(uri)
                    metaRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION
                    )
                } finally {
                    metaRetriever.release()
                }

                val duration = TimeUnit.MILLISECONDS.toSeconds(dur!!.toInt().toLong())
                localFile.delete()
                return DateUtils.formatElapsedTime(duration)
            }
        }
        catch(e: Exception)
        {
            Timber.w("Failed to get duration for attachment")
        }
        finally
        {
            localFile?.delete()
        }

        return ""
    }

    /**
     * Reads DISPLAY_NAME from the first row; a missing row or column throws inside the cursor and
     * is returned as null, and a null cursor also gives null.
     */
    fun getDisplayName(uri: Uri): String? {
        return try
        {
            context.contentResolver.query(uri, null, null, null,
                                          null)?.use { cursor ->
                val displayNameId = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                cursor.getString(displayNameId)
            }
        }
        catch (e: Exception)
        {
            Timber.e(e)
            null
        }
    }

    /**
     * Returns the SIZE column of the first row, or -1 when the query returns no cursor or any step
     * throws.
     */
    fun getFileSize(uri: Uri): Long
    {
        var size = -1L

        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                cursor.moveToFirst()
                size = cursor.getLong(sizeIndex)
            }
        } catch(e: Exception) {
            Timber.e(e)
        }

        return size
    }

    /**
     * Opposite order to getThumbnail: always regenerates a HIGH thumbnail first and falls back to
     * the stored thumbnail_data only when that fails.
     */
    fun getFullThumbnail(attachment: Attachment): Bitmap? {
        return when {
            isPdfMime(attachment.mime) ->
                createPdfThumbnail(attachment, ThumbnailSize.HIGH)
                        ?: attachment.thumbnailFromThumbnailData()
            isDecodableImage(attachment) ->
                createImageThumbnail(attachment, ThumbnailSize.HIGH)
                        ?: attachment.thumbnailFromThumbnailData()
            isVideoMime(attachment.mime) ->
                createVideoThumbnail(attachment, ThumbnailSize.HIGH)
                        ?: attachment.thumbnailFromThumbnailData()
            else -> null
        }
    }

    /**
     * The authority must match the FileProvider declared as "<package>.fileprovider", the same one
     * openAttachment uses.
     */
    fun getFileUri(file: File): Uri {
        val packageName = context.packageName
        return FileProvider.getUriForFile(
            context,
            "$packageName.fileprovider",
            file
        )
    }

    /**
     * Answers in steps: non-image and unsupported types are false, listed types are true by MIME
     * alone, WebP is true only when not animated, and any other image type must decode its bounds
     * from a decrypted copy.
     */
    fun isDecodableImage(attachment: Attachment?): Boolean {
        attachment ?: return false
        val mime = attachment.mime ?: return false
        if (!mime.lowercase(Locale.getDefault()).contains("image/")) return false
        if (isUnsupportedImageMime(mime)) return false
        if (isImageMime(
                mime
            )
        ) return true
        if (mime == "image/webp") {
            // ImageDecoder needs API 28, so below that WebP is accepted without inspecting the
            // file.
            if (Build.VERSION_CODES.P > Build.VERSION.SDK_INT) return true
            try {
                val file = getAttachmentFile(attachment, "image") ?: return false
                val source = ImageDecoder.createSource(file)
                // The temp copy is deleted right after decoding, even when decoding throws.
                val drawable = try { ImageDecoder.decodeDrawable(source) } finally { file.delete() }
                return if (drawable is AnimatedImageDrawable) false else true
            } catch (ignored: Exception) {
                return false
            }
        }
        // Any other image type is decrypted and decoded for bounds only; BitmapFactory reports -1
        // for both dimensions when it cannot read the file.
        return try {
            if (attachment.local_path == null) return false
            val file = getAttachmentFile(attachment, "image")
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file?.path, options)
            file?.delete()
            options.outWidth != -1 && options.outHeight != -1
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Attempt to open an InputStream for the given uri
     */
    private fun openUriStream(uri: Uri): InputStream? {
        return try {
            context.contentResolver.openInputStream(uri)
        } catch(e: Exception) {
            Timber.e("Failed to open input stream: $e")
            null
        }
    }

    companion object
    {
                // Writes the incoming stream byte for byte, without adding an encryption layer, to
                // "<uuid>.<ext>" in filesDir and returns its path. A null attachment returns null
                // before the file is created; an IOException also gives null. The input stream is
                // closed by use.
                fun storeDownloadedAttachment(inputStream: InputStream, dbAttach: Attachment?): String?
                {
                        Timber.i("Attempting to store downloaded attachment")
        
                        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(dbAttach?.mime)
                        val context = SaltIMApplication.AppHelper.getInstance().applicationContext
                        val encFile = File(context.filesDir, String.format("%s.%s", UUID.randomUUID().toString(), extension))
        
                        // Store attachment as input arrives from server
                        try {
                                if (dbAttach == null) {
                                        Timber.e("Attachment is null. Cannot continue store")
                                        return null
                                } else {
                                        Timber.i("%s bytes", "Storing attachment. size: " + dbAttach.size)
                                }
        
                                // Copies in 1 KB chunks until read returns -1, then flushes before
                                // both streams close.
                                inputStream.use { FileOutputStream( encFile ).use { fos ->
                                        val buffer = ByteArray(1024)
                                        var read = 0
                                        while(inputStream.read(buffer).also { read = it } != -1) {
                                                fos.write(buffer, 0, read)
                                        }

                                        fos.flush()
                                } }
                        } catch(e: IOException) {
                                Timber.e("Failed to store downloaded attachment")
                                return null
                        } catch(e: GeneralSecurityException) {
                                e.printStackTrace()
                        }
                        Timber.i("Successfully stored downloaded attachment")
                        return encFile.absolutePath
                }
        // Exact string matches, so case and parameters matter; HEIC counts only on Q and later.
        fun isImageMime(mime: String?): Boolean {
            return "image/jpeg" == mime || "image/png" == mime || "image/gif" == mime || "image/x-ms-bmp" == mime || "image/x-adobe-dng" == mime || "image/x-canon-cr2" == mime || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "image/heic" == mime
        }
        
        fun isUnsupportedImageMime(mime: String?): Boolean {
            return "image/x-photoshop" == mime || "image/svg+xml" == mime || "image/tiff" == mime
        }
        
        /**
         * Uploads the file to the given URL with a PUT request.
         */
        fun uploadFile(packetId: String, file: File, size: Long, mime: String, url: String): Boolean {
            val client = ApiClientProvider.getClient()
        
            // Throttled progress updates sent to subscribers.
            var lastUpdate = System.currentTimeMillis()
            val fileBody = EditAvatarDialog(file, mime,
                    object : EditAvatarDialog.ProgressListener {
                        override fun onProgress(transferred: Long) {
                            val now = System.currentTimeMillis()
                            // At most one event per 1500 ms, so a fast upload may post none; byte
                            // counts are cast to Int.
                            if (now - lastUpdate > 1500) {
                                Timber.i("Transferred: $transferred / ${size.toInt()} sending event as it has been 2 seconds since the last one")
                                EventBus.getDefault().post(TaggedRequest(packetId, size.toInt(), transferred.toInt()))
                                lastUpdate = System.currentTimeMillis()
                            }
                        }
                    })
        
            val builder = Request.Builder()
            builder.method("PUT", fileBody)
            builder.url(url)
            builder.addHeader("Content-Type", mime)
            builder.addHeader("Content-Length", size.toString())
            // Adds any extra headers that XEP0363 associates with this upload URL.
            XEP0363.takePutHeaders(url).forEach { (name, value) -> builder.addHeader(name, value) }
            val request = builder.build()
        
            var response: Response? = null
            return try {
                val call = client.newCall(request)
                response = call.execute()
                response.isSuccessful
            } catch (e: Exception) {
                Timber.e(e)
                false
            } finally {
                // The body and response are closed even after a failed call; both are null-safe
                // when execute threw.
                response?.body?.close()
                response?.close()
            }
        }
        
        /**
         * Decodes the image at the given uri and scales it to 192x192 when it is too small.
         */
        fun decodeAvatarBitmap(selectedImage: Uri): Bitmap? {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
        
            val path = selectedImage.path ?: return null
        
            val decodedFile: Bitmap? = BitmapFactory.decodeFile(File(path).absolutePath, bmOptions)
            val avatarImageHeight: Int = bmOptions.outHeight
            val avatarImageWidth: Int = bmOptions.outWidth
        
            Timber.i("DecodedFile null? ${decodedFile == null}")
            Timber.i("imageWidth: $avatarImageWidth")
            Timber.i("imageHeight: $avatarImageHeight")
        
            // Resize the avatar if needed
            return if (avatarImageHeight <= 192 || avatarImageWidth <= 192) {
                Timber.i("Chosen avatar is too small. Resizing to 192x192")
                bmOptions.inJustDecodeBounds = false
                val decodedFile2 = BitmapFactory.decodeFile(File(path).absolutePath, bmOptions)
                decodedFile2?.run {
                    Bitmap.createScaledBitmap(
                            decodedFile2,
                            192,
                            192,
                            false
                    )
                }
            } else null
        }
        
        // Decrypts the file at path into file and returns file, or null when the encrypted stream
        // cannot be opened or copying throws.
        private fun decryptToFile(file: File, path: String?, key: String?): File? {
            try {
                // A failure here is only logged; FileOutputStream below creates the file anyway.
                file.createNewFile()
            } catch (e: IOException) {
                Timber.d("Failed to create file %s", file.absolutePath)
            }
        
            return try  {
                // Ready both streams
                // When the encrypted stream cannot be opened, no file is returned.
                val eis = openEncryptedStream(path, key)
                // The empty placeholder is removed so no zero-byte temp file is left behind.
                if (eis == null) {
                    file.delete()
                    return null
                }
        
                eis.use { FileOutputStream(file).use { fos ->
                    // Decrypt file
                    val buffer = ByteArray(1024)
                    var read = 0
                    while (eis.read(buffer).also { read = it } != -1) {
                        fos.write(buffer, 0, read)
                    }
                    fos.flush()
                } }

                file
            } catch (e: IOException) {
                Timber.e("Failed to decrypt and store downloaded attachment: %s", e)
                null
            }
        }
        
        // Never throws; the result of delete is only logged.
        fun deleteFile(file: File) {
            try {
                // Attempt delete local version
                Timber.i("Deleting local file " + if (file.delete()) "Succeeded" else "failed")
            } catch (e: Exception) {
                Timber.e(e, "Failed to delete file: $file")
            }
        }
        
        // Uses only the URI's path part, so a content URI resolves to a path that may not exist
        // and delete simply reports failure.
        fun deleteFileUri(uri: Uri) {
            val file = uri.path?.let { File(it) }
            if (file != null) {
                deleteFile(file)
            }
        }
        
        /**
         * Deletes the temporary files left in internal storage.
         */
        fun deleteTempFiles() {
            Timber.i("Looking for temporary files to delete")

            val dir = File( SaltIMApplication.AppHelper.getInstance().filesDir.path )
            val files = dir.listFiles()

            if(files != null)
            {
                for (file in files)
                {
                    if (file.name.contains("temp999007111")) {
                        Timber.i("Removing file from internal storage: %s", file.name)
                        file.delete()
                    }
                }
            }
        }
        
        
        /**
         * Safe to return if null due to error handling and calling functions...
         * Returns Encrypted stream.
         */
        fun openEncryptedStream(localPath: String?, key: String?): EncryptedInputStream? {
            var eis: EncryptedInputStream? = null
            try {
                val file = localPath?.let { File(it) }
                val fis = file?.let { FileInputStream(it) }
                eis = EncryptedInputStream(fis!!, key?.toCharArray())
            } catch (e: Exception) {
                Timber.e("Failed to decrypt attachment$e")
            }
            return eis
        }
        
        // Prefers the content resolver's type; otherwise guesses from the URI's extension, mapping
        // "3ga" to "audio/3gpp" whether it appears in the extension or in the guessed type.
        fun getMimeType(uri: Uri): String? {
            val context = SaltIMApplication.AppHelper.getInstance().contentResolver
            var mime: String? = null
        
            // Get mime type
            mime = if (context.getType(uri) == null) {
                val webpExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        
                if (webpExtension != null) {
                    val mimeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(webpExtension)
        
                    if (webpExtension.contains("3ga")) {
                        "audio/3gpp"
                    } else if (mimeFromExt != null && mimeFromExt.isNotEmpty()) {
                        if (mimeFromExt.contains("3ga")) {
                            val newMime = "audio/3gpp"
                            newMime
                        } else {
                            mimeFromExt
                        }
                    } else mimeFromExt
        
                } else {
                    webpExtension
                }
        
            } else {
                context.getType(uri)
            }
        
            return mime
        }
        
        // Substring match on the lower-cased type, so "Audio/MP4" matches and null gives false.
        fun isAudioMime(mime: String?): Boolean {
            return mime?.lowercase(Locale.getDefault())?.contains("audio/") ?: false
        }
        
        fun isGifMime(mime: String?): Boolean {
            return mime?.lowercase(Locale.getDefault())?.contains("image/gif") ?: false
        }
        
        // Decides from the MIME string alone, without decrypting, unlike isDecodableImage; WebP
        // and other unlisted types give false.
        fun isRenderableImageMime(mime: String?): Boolean {
            return (mime != null &&
                    mime.lowercase(Locale.getDefault()).contains("image/") &&
                                    !isUnsupportedImageMime(mime) &&
                                    isImageMime(mime))
        }
        
        /**
         * File check for internal storage, don't really want to count our internal storage file(s)
         */
        private fun isUserFile(file: File): Boolean
        {
            val name = file.path
        
            return !file.isDirectory &&
                        !name.contains("rList") && !name.contains("PersistedInstallation") && !name.contains("generatefid")
        }
        
        // Substring match, so parameters after the type still match.
        fun isPdfMime(mime: String?): Boolean {
            return mime?.lowercase(Locale.getDefault())?.contains("application/pdf") ?: false
        }
        
        // Any type containing "video/" counts, regardless of case.
        fun isVideoMime(mime: String?): Boolean {
            return mime?.lowercase(Locale.getDefault())?.contains("video/") ?: false
        }
    }
}
