/*
 * Talks to Redis directly over a socket for the kept Redis connections: scanning keys, reading one
 * key's value a page at a time, and running a typed command. Every public call goes through
 * session(), which opens a socket, authenticates and selects the database when set, runs the work
 * and closes the socket. Resp writes each command as a RESP array of bulk strings and parses the
 * reply into strings, longs, nulls and lists. A Redis error reply becomes a 400 and a network
 * failure a 502.
 */
package com.altatix.datasource.redis

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import java.io.BufferedInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** One Redis command as typed, e.g. `SET greeting "hello there"`. */
data class RedisRequest(val command: String = "")

data class RedisKey(val name: String, val type: String)

data class RedisKeys(val cursor: String, val keys: List<RedisKey>)

/** A key's value, one page of it for collections; [next] continues the page, null at the end. */
data class RedisValue(val name: String, val type: String, val ttl: Long, val value: Any?, val next: String?)

/** Redis connections browsed and commanded over its own protocol (RESP), one short connection per call. */
class RedisManager(private val connections: ConnectionManager) {

    /**
     * SCAN answers the next cursor and roughly PAGE keys. The cursor is "0" when the scan is
     * complete.
     */
    suspend fun keys(id: String, pattern: String, cursor: String): RedisKeys = session(id) { r ->
        val reply = r.call("SCAN", cursor.ifBlank { "0" }, "MATCH", pattern.ifBlank { "*" }, "COUNT", "$PAGE") as List<*>
        // Each key's type costs one more TYPE round trip on the same socket.
        RedisKeys(reply[0] as String, (reply[1] as List<*>).map { RedisKey(it as String, r.call("TYPE", it) as String) })
    }

    suspend fun key(id: String, name: String, next: String?): RedisValue = session(id) { r ->
        val type = r.call("TYPE", name) as String
        // TTL answers the seconds left, -1 for no expiry and -2 for a missing key.
        val ttl = r.call("TTL", name) as Long
        // A null next starts at the beginning: index 0 for lists, cursor 0 for scans.
        val cursor = next ?: "0"
        val (value, after) = when (type) {
            "string" -> r.call("GET", name) to null
            "list" -> {
                val from = cursor.toLong()
                // LRANGE bounds are inclusive, so next "100" reads items 100 to 199. A full page
                // sets the next start, and a short one ends paging.
                val items = r.call("LRANGE", name, "$from", "${from + PAGE - 1}") as List<*>
                items to (if (items.size == PAGE) "${from + PAGE}" else null)
            }
            "hash", "set", "zset" -> {
                val scan = mapOf("hash" to "HSCAN", "set" to "SSCAN", "zset" to "ZSCAN").getValue(type)
                val reply = r.call(scan, name, cursor, "COUNT", "$PAGE") as List<*>
                // The scan reply is [cursor, flat items]. Hash items alternate field and value,
                // zset items alternate member and score, and cursor "0" ends paging.
                reply[1] to (reply[0] as String).takeIf { it != "0" }
            }
            "none" -> throw DataSourceException("DATABASE_NOT_FOUND", "There is no key $name.", 404)
            else -> null to null
        }
        RedisValue(name, type, ttl, value, after)
    }

    /** Runs one command and answers Redis's reply; Redis's own refusal comes back as the error. */
    suspend fun run(id: String, request: RedisRequest): Map<String, Any?> {
        val args = words(request.command)
        if (args.isEmpty()) throw DataSourceException("DATABASE_REQUEST", "Write a command first.")
        // The words are sent unchanged as one command, e.g. SET greeting "hello there" goes as
        // SET, greeting and hello there.
        return session(id) { mapOf("reply" to it.call(*args.toTypedArray())) }
    }

    private suspend fun <T> session(id: String, work: (Resp) -> T): T {
        val c = connections.kept(id).request
        // Checked before the socket opens, so SQL connections never reach the socket code.
        if (c.engine != "redis") throw DataSourceException("DATABASE_REQUEST", "That is not a Redis connection.")
        return runInterruptible(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(c.host, c.port ?: 6379), 10_000)
                    // Each reply must start within 30 seconds, or the read fails as an
                    // IOException.
                    socket.soTimeout = 30_000
                    val r = Resp(socket)
                    // With a user set this sends AUTH user password, otherwise AUTH password. A
                    // refusal comes back as a DataSourceException before the work runs.
                    if (c.password.isNotBlank()) r.call(*(listOf("AUTH") + listOfNotNull(c.user.ifBlank { null }) + c.password).toTypedArray())
                    // The connection's database field holds the Redis database number, e.g. "2".
                    if (c.database.isNotBlank()) r.call("SELECT", c.database)
                    work(r)
                }
            } catch (e: IOException) {
                // Only socket failures map to 502. Redis's own error replies pass through as 400.
                throw DataSourceException("DATABASE_UNREACHABLE", "Redis could not be reached: ${e.message}", 502)
            }
        }
    }

    // Splits a typed command into words; double or single quotes keep spaces inside one word.
    private fun words(command: String): List<String> =
        Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)'|(\\S+)").findAll(command)
            .map { m -> m.groups[1]?.value?.replace("\\\"", "\"") ?: m.groups[2]?.value ?: m.value }.toList()

    /** The Redis serialization protocol, as much as commands and their replies need. */
    private class Resp(socket: Socket) {
        private val out = socket.getOutputStream()
        // One buffered stream is shared by line() and readNBytes, so bytes buffered while reading
        // a header are not lost to the body.
        private val input = BufferedInputStream(socket.getInputStream())

        fun call(vararg args: String): Any? {
            val request = StringBuilder("*${args.size}\r\n")
            // Each length is the UTF-8 byte count, e.g. call("GET", "k") writes
            // *2\r\n$3\r\nGET\r\n$1\r\nk\r\n.
            args.forEach { val bytes = it.toByteArray(); request.append("$${bytes.size}\r\n").append(it).append("\r\n") }
            out.write(request.toString().toByteArray())
            out.flush()
            return read()
        }

        private fun read(): Any? {
            val line = line()
            val rest = line.substring(1)
            return when (line[0]) {
                '+' -> rest
                '-' -> throw DataSourceException("DATABASE_ERROR", rest, 400)
                ':' -> rest.toLong()
                '$' -> if (rest.toInt() < 0) null else String(input.readNBytes(rest.toInt() + 2), 0, rest.toInt(), Charsets.UTF_8)
                '*' -> if (rest.toInt() < 0) null else List(rest.toInt()) { read() }
                else -> throw IOException("Redis answered in an unknown form: $line")
            }
        }

        private fun line(): String {
            val bytes = java.io.ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // End of stream in the middle of a reply means Redis closed the socket.
                if (b < 0) throw IOException("Redis closed the connection.")
                if (b == '\n'.code) break
                // The CR before LF is dropped, so the line holds only the header.
                if (b != '\r'.code) bytes.write(b)
            }
            return bytes.toString(Charsets.UTF_8)
        }
    }

    private companion object {
        const val PAGE = 100
    }
}
