/*
 * Stand-in for PdfiumAndroid's PdfiumCore (com.github.mhiew:pdfium-android, served, but its JNI libraries -
 * libjniPdfium.so and friends - are Android-only and cannot load on the JVM). Same class name and public API, so
 * that the served PDF viewer (com.github.barteksc.pdfviewer.PDFView) opens documents through it: it replaces the
 * AAR's class in the build's classes folder (the AAR classes are unpacked there first; kotlinc compiles every
 * build, after that, and writes this class over it). Plain Kotlin, no native code:
 *  - opening reads the bytes, requires a PDF header, and counts the pages: the largest /Count of a /Type /Pages
 *    node, else the number of /Type /Page objects, looking inside Flate-compressed object streams too;
 *  - an encrypted document (/Encrypt) without a password fails with PdfPasswordException; with any password it
 *    opens (the password is not checked, nothing is decrypted);
 *  - every page has the first /MediaBox's size (US Letter when there is none), in points and in pixels at the
 *    display density, as pdfium reports it;
 *  - rendering paints the page area white (no text or images); there are no bookmarks, links or metadata.
 */
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Surface
import com.shockwave.pdfium.util.Size
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.DataFormatException
import java.util.zip.Inflater

open class PdfiumCore(ctx: Context) {
    private val currentDpi: Int = ctx.resources.displayMetrics.densityDpi

    init {
        Log.d(TAG, "Starting PdfiumAndroid stand-in (no native library)")
    }

    @Throws(IOException::class)
    open fun newDocument(fd: ParcelFileDescriptor): PdfDocument = newDocument(fd, null)

    @Throws(IOException::class)
    open fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument {
        val document = open(readAll(fd), password)
        document.parcelFileDescriptor = fd
        return document
    }

    @Throws(IOException::class)
    open fun newDocument(data: ByteArray): PdfDocument = newDocument(data, null)

    @Throws(IOException::class)
    open fun newDocument(data: ByteArray, password: String?): PdfDocument = open(data, password)

    open fun getPageCount(doc: PdfDocument): Int = parsed(doc).pageCount

    open fun openPage(doc: PdfDocument, pageIndex: Int): Long {
        val page = nextPointer.incrementAndGet()
        doc.mNativePagesPtr[pageIndex] = page
        return page
    }

    open fun openPage(doc: PdfDocument, fromIndex: Int, toIndex: Int): LongArray =
        LongArray(toIndex - fromIndex + 1) { openPage(doc, fromIndex + it) }

    open fun getPageWidth(doc: PdfDocument, index: Int): Int = toPixels(parsed(doc).widthPoints)

    open fun getPageHeight(doc: PdfDocument, index: Int): Int = toPixels(parsed(doc).heightPoints)

    open fun getPageWidthPoint(doc: PdfDocument, index: Int): Int = parsed(doc).widthPoints

    open fun getPageHeightPoint(doc: PdfDocument, index: Int): Int = parsed(doc).heightPoints

    open fun getPageSize(doc: PdfDocument, index: Int): Size =
        Size(getPageWidth(doc, index), getPageHeight(doc, index))

    open fun renderPage(doc: PdfDocument, surface: Surface, pageIndex: Int, startX: Int, startY: Int,
                        drawSizeX: Int, drawSizeY: Int) {
        renderPage(doc, surface, pageIndex, startX, startY, drawSizeX, drawSizeY, false)
    }

    /** Nothing is drawn on a Surface. */
    open fun renderPage(doc: PdfDocument, surface: Surface, pageIndex: Int, startX: Int, startY: Int,
                        drawSizeX: Int, drawSizeY: Int, renderAnnot: Boolean) {
    }

    open fun renderPageBitmap(doc: PdfDocument, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int,
                              drawSizeX: Int, drawSizeY: Int) {
        renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false)
    }

    /** Paints the page's area of the bitmap white. */
    open fun renderPageBitmap(doc: PdfDocument, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int,
                              drawSizeX: Int, drawSizeY: Int, renderAnnot: Boolean) {
        val paint = Paint().apply { color = Color.WHITE }
        Canvas(bitmap).drawRect(
            startX.toFloat(), startY.toFloat(), (startX + drawSizeX).toFloat(), (startY + drawSizeY).toFloat(), paint)
    }

    open fun closeDocument(doc: PdfDocument) {
        doc.mNativePagesPtr.clear()
        documents.remove(doc.mNativeDocPtr)
        try {
            doc.parcelFileDescriptor?.close()
        } catch (ignored: IOException) {
        }
        doc.parcelFileDescriptor = null
    }

    open fun getDocumentMeta(doc: PdfDocument): PdfDocument.Meta = PdfDocument.Meta()

    open fun getTableOfContents(doc: PdfDocument): List<PdfDocument.Bookmark> = ArrayList()

    open fun getPageLinks(doc: PdfDocument, pageIndex: Int): List<PdfDocument.Link> = ArrayList()

    /** Page coordinates (points, origin bottom left) to device pixels, for rotation 0 as pdfium does. */
    open fun mapPageCoordsToDevice(doc: PdfDocument, pageIndex: Int, startX: Int, startY: Int, sizeX: Int,
                                   sizeY: Int, rotate: Int, pageX: Double, pageY: Double): Point {
        val parsed = parsed(doc)
        val x = startX + pageX * sizeX / parsed.widthPoints
        val y = startY + (parsed.heightPoints - pageY) * sizeY / parsed.heightPoints
        return Point(x.toInt(), y.toInt())
    }

    open fun mapRectToDevice(doc: PdfDocument, pageIndex: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int,
                             rotate: Int, coords: RectF): RectF {
        val leftTop = mapPageCoordsToDevice(doc, pageIndex, startX, startY, sizeX, sizeY, rotate,
            coords.left.toDouble(), coords.top.toDouble())
        val rightBottom = mapPageCoordsToDevice(doc, pageIndex, startX, startY, sizeX, sizeY, rotate,
            coords.right.toDouble(), coords.bottom.toDouble())
        return RectF(leftTop.x.toFloat(), leftTop.y.toFloat(), rightBottom.x.toFloat(), rightBottom.y.toFloat())
    }

    private fun toPixels(points: Int): Int = points * currentDpi / 72

    private fun parsed(doc: PdfDocument): Parsed =
        documents[doc.mNativeDocPtr] ?: throw IllegalStateException("Document is closed or was not opened")

    private fun open(data: ByteArray, password: String?): PdfDocument {
        val parsed = parse(data)
        if (parsed.encrypted && password == null) throw PdfPasswordException("Password required or incorrect password.")
        val document = PdfDocument()
        document.mNativeDocPtr = nextPointer.incrementAndGet()
        documents[document.mNativeDocPtr] = parsed
        return document
    }

    private class Parsed(val pageCount: Int, val widthPoints: Int, val heightPoints: Int, val encrypted: Boolean)

    companion object {
        private val TAG = PdfiumCore::class.java.name
        private val nextPointer = AtomicLong()
        private val documents = ConcurrentHashMap<Long, Parsed>()
        private val PAGES_COUNT = Regex("""/Type\s*/Pages\b[^>]*?/Count\s+(\d+)|/Count\s+(\d+)[^>]*?/Type\s*/Pages\b""")
        private val PAGE = Regex("""/Type\s*/Page(?![A-Za-z])""")
        private val MEDIA_BOX = Regex("""/MediaBox\s*\[\s*(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s*]""")
        private val STREAM = Regex("""<<((?:(?!>>\s*stream).)*?/FlateDecode(?:(?!>>\s*stream).)*?)>>\s*stream\r?\n""",
            RegexOption.DOT_MATCHES_ALL)

        /** The file descriptor number, as the library exposes it (-1 when unknown). */
        @JvmStatic
        fun getNumFd(fdObj: ParcelFileDescriptor): Int = try {
            fdObj.fd
        } catch (e: RuntimeException) {
            -1
        }

        private fun readAll(fd: ParcelFileDescriptor): ByteArray {
            val channel = FileInputStream(fd.fileDescriptor).channel
            channel.position(0)
            val out = ByteArrayOutputStream()
            val buffer = ByteBuffer.allocate(64 * 1024)
            while (channel.read(buffer) > 0) {
                out.write(buffer.array(), 0, buffer.position())
                buffer.clear()
            }
            return out.toByteArray()
        }

        private fun parse(data: ByteArray): Parsed {
            val text = String(data, Charsets.ISO_8859_1)
            if (!text.substring(0, minOf(text.length, 1024)).contains("%PDF-")) {
                throw IOException("File not in PDF format or corrupted.")
            }
            val texts = mutableListOf(text)
            for (match in STREAM.findAll(text)) {
                inflate(data, match.range.last + 1)?.let { texts.add(it) }
            }
            var count = -1
            var pages = 0
            var mediaBox: MatchResult? = null
            for (part in texts) {
                for (match in PAGES_COUNT.findAll(part)) {
                    val n = (match.groupValues[1].ifEmpty { match.groupValues[2] }).toInt()
                    if (n > count) count = n
                }
                pages += PAGE.findAll(part).count()
                if (mediaBox == null) mediaBox = MEDIA_BOX.find(part)
            }
            var width = 612
            var height = 792
            mediaBox?.let {
                val (x0, y0, x1, y1) = it.destructured
                val w = Math.round(Math.abs(x1.toDouble() - x0.toDouble())).toInt()
                val h = Math.round(Math.abs(y1.toDouble() - y0.toDouble())).toInt()
                if (w > 0 && h > 0) {
                    width = w
                    height = h
                }
            }
            return Parsed(if (count >= 0) count else pages, width, height, text.contains("/Encrypt"))
        }

        /** The inflated stream starting at offset, or null when it is not a zlib stream. */
        private fun inflate(data: ByteArray, offset: Int): String? {
            val inflater = Inflater()
            return try {
                inflater.setInput(data, offset, data.size - offset)
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    out.write(buffer, 0, n)
                }
                String(out.toByteArray(), Charsets.ISO_8859_1)
            } catch (e: DataFormatException) {
                null
            } finally {
                inflater.end()
            }
        }
    }
}
