// Stand-in for the ToteScan app's web backend (the real server can't be had here), written from the
// app's requests. This file: request-body parsing (form / multipart), pictures and label-sheet PDFs.
package com.draletec.totescan.backend

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import javax.imageio.ImageIO

/** One uploaded file part. */
internal class Upload(val filename: String, val bytes: ByteArray)

internal object Media {
    /** application/x-www-form-urlencoded body → fields (last value wins). */
    fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    /** multipart/form-data body → text fields + the `upload_file[]` file parts (bytes kept as sent). */
    fun parseMultipart(body: ByteArray, contentType: String): Pair<Map<String, String>, List<Upload>> {
        val fields = LinkedHashMap<String, String>(); val files = mutableListOf<Upload>()
        val boundary = Regex("boundary=(\"?)([^\";]+)\\1").find(contentType)?.groupValues?.get(2) ?: return fields to files
        val delim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        // the first delimiter may sit at the very start, without the leading CRLF
        var pos = indexOf(body, delim.copyOfRange(2, delim.size), 0).let { if (it < 0) return fields to files else it + delim.size - 2 }
        while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val start = pos + 2                                   // skip the CRLF after the delimiter
            val end = indexOf(body, delim, start).takeIf { it >= 0 } ?: break
            val sep = indexOf(body, "\r\n\r\n".toByteArray(), start).takeIf { it in start..end } ?: break
            val headers = String(body, start, sep - start, Charsets.UTF_8)
            val disp = headers.lines().firstOrNull { it.startsWith("content-disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disp.substringAfter(':'))?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            val content = body.copyOfRange(sep + 4, end)
            if (name != null) {
                if (filename != null) { if (name == "upload_file[]") files += Upload(filename, content) }
                else fields[name] = String(content, Charsets.UTF_8)
            }
            pos = end + delim.size
        }
        return fields to files
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    fun mime(b: ByteArray): String = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
        b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 3 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF" -> "image/gif"
        else -> "application/octet-stream"
    }

    /** Centre-crops to a square and scales to [size]x[size]; null if the bytes aren't a decodable image. */
    fun thumbnail(src: ByteArray, size: Int = 180): ByteArray? = try {
        ImageIO.read(ByteArrayInputStream(src))?.let { img ->
            val jpeg = mime(src) == "image/jpeg"
            val side = minOf(img.width, img.height); val sx = (img.width - side) / 2; val sy = (img.height - side) / 2
            val out = BufferedImage(size, size, if (jpeg) BufferedImage.TYPE_INT_RGB else BufferedImage.TYPE_INT_ARGB)
            out.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                if (jpeg) { color = Color.WHITE; fillRect(0, 0, size, size) }
                drawImage(img, 0, 0, size, size, sx, sy, sx + side, sy + side, null); dispose()
            }
            ByteArrayOutputStream().also { ImageIO.write(out, if (jpeg) "jpg" else "png", it) }.toByteArray()
        }
    } catch (e: Exception) { null }

    /** A solid-colour PNG (banners, product pictures). */
    fun png(w: Int, h: Int, color: String): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            this.color = runCatching { Color.decode(color) }.getOrDefault(Color.GRAY); fillRect(0, 0, w, h)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A minimal PDF 1.4: one Letter page per sheet, each listing its label URLs as text. */
    fun labelPdf(sheets: List<List<String>>): ByteArray {
        fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val objs = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${sheets.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${sheets.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        sheets.forEachIndexed { i, urls ->
            val content = buildString {
                append("BT /F1 14 Tf 50 750 Td (${esc("ToteScan labels - sheet ${i + 1} of ${sheets.size}")}) Tj ET\n")
                append("BT /F1 10 Tf 50 720 Td 20 TL\n")
                urls.forEach { append("(${esc(it)}) Tj T*\n") }
                append("ET")
            }
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objs += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> out.size().also { w("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        w("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { w("%010d 00000 n \n".format(it)) }
        w("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}
