/*
 * Compresses and restores whole database files as GZIP byte arrays in memory.
 */
package snr.keikopos.services

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** GZIP untuk file database yang dikirim utuh antara perangkat dan server. */
object DbGzip {
    /**
     * use closes the GZIP stream first, which writes its trailer before the bytes are taken.
     */
    fun kompres(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    fun dekompres(bytes: ByteArray): ByteArray = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
}
