/*
 * Serves a remote picture through a single-slot disk cache in the given directory. read accepts
 * only addresses that pass allowed. It returns the cached bytes when picture.url still holds that
 * same address; otherwise it downloads the picture, checks its status, size and leading bytes, and
 * stores the image and the address through write. path builds a local path whose v parameter comes
 * from the address, and forget deletes both files so the next read downloads again.
 */
package com.altatix.cli.license

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.time.Duration

/** Caches a picture fetched from an allowed address and serves its bytes from that cache. */
internal class LicensePicture(private val directory: Path) {
  /**
   * contentType comes from sniff on the bytes, never from response headers.
   */
  class Image(val bytes: ByteArray, val contentType: String)

  /**
   * Built only on the first download; with redirects never followed, a 3xx reply comes back as a
   * non-200 status and the download yields null.
   */
  private val client by lazy {
    HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NEVER)
      .build()
  }
  /**
   * The image and the address it came from form the only cache slot, and a successful download
   * overwrites both.
   */
  private val image = directory.resolve("picture.img")
  private val source = directory.resolve("picture.url")

  /**
   * v is the first 8 SHA-256 bytes as 16 hex characters; a null or disallowed address gives null.
   */
  fun path(address: String?): String? = address
    ?.takeIf(::allowed)
    ?.let { "/api/license/picture?v=${digest(it)}" }

  fun read(address: String?): Image? {
    val url = address?.takeIf(::allowed) ?: return null
    // A hit needs picture.url to equal the address exactly.
    kept(url)?.let { return it }
    return try {
      download(url)
    } catch (_: IOException) {
      null
    } catch (_: InterruptedException) {
      // Restores the interrupt flag that was consumed by catching, so callers can still see it.
      Thread.currentThread().interrupt()
      null
    }
  }

  @Throws(IOException::class)
  fun forget() {
    Files.deleteIfExists(image)
    Files.deleteIfExists(source)
  }

  private fun kept(address: String): Image? {
    if (!Files.exists(image)) return null
    // A missing or unreadable picture.url counts as a miss.
    if (runCatching { Files.readString(source) }.getOrNull() != address) return null
    val bytes = Files.readAllBytes(image)
    // Cached bytes that sniff cannot recognise give null.
    return Image(bytes, sniff(bytes) ?: return null)
  }

  private fun download(address: String): Image? {
    val request = HttpRequest.newBuilder(URI(address)).timeout(Duration.ofSeconds(8))
      .header("Accept", "image/*").GET().build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
    val bytes = response.body()
    // The whole body is received before the size check; a refused reply caches nothing.
    if (response.statusCode() != 200 || bytes.size > MAX_BYTES) return null
    val type = sniff(bytes) ?: return null
    Files.createDirectories(directory)
    write(image, bytes)
    write(source, address.toByteArray(Charsets.UTF_8))
    return Image(bytes, type)
  }

  @Throws(IOException::class)
  private fun write(target: Path, bytes: ByteArray) {
    // The temporary file is in the same directory so the move can be atomic, and it becomes
    // owner-only before any bytes are written.
    val temp = Files.createTempFile(directory, "picture-", ".tmp")
    try {
      if (directory.fileSystem.supportedFileAttributeViews().contains("posix")) {
        Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"))
      }
      Files.write(temp, bytes)
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      // After a successful move the temporary file is gone, so this only clears leftovers from a
      // failure.
      Files.deleteIfExists(temp)
    }
  }

  companion object {
    private const val MAX_BYTES = 1_048_576

    /**
     * Needs https, no user info and no explicit port, so an address with :443 is rejected; the
     * host must be the domain itself or end in a dot plus the domain.
     */
    fun allowed(address: String): Boolean {
      val uri = runCatching { URI(address) }.getOrNull() ?: return false
      val host = uri.host ?: return false
      return uri.scheme == "https" && uri.userInfo == null && uri.port == -1 &&
        (host == "googleusercontent.com" || host.endsWith(".googleusercontent.com"))
    }

    /**
     * The first match wins, and each size check guards the indexes it reads.
     */
    fun sniff(bytes: ByteArray): String? = when {
      bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
      bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> "image/png"
      bytes.size > 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
      bytes.size > 6 && String(bytes, 0, 4, Charsets.US_ASCII) == "GIF8" -> "image/gif"
      else -> null
    }

    private fun digest(address: String) = MessageDigest.getInstance("SHA-256")
      .digest(address.toByteArray(Charsets.UTF_8)).take(8).joinToString("") { "%02x".format(it) }
  }
}
