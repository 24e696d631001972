/*
 * Keeps the list of database connections in a JSON file, turns pasted URLs and the open folder's
 * .env and SQLite files into connection requests, and opens JDBC connections for them. Every read
 * of the list goes back to the file, and every change writes the whole list again. Browsing and
 * the agents' schema tools go through shared(), which keeps one JDBC connection per id and
 * serializes work on it. Transactions and paged queries instead take a fresh connection from
 * connect(id). Edits and deletes drop the shared connection, so the next use opens one with the
 * new settings.
 */
package com.altatix.datasource.connection

import com.altatix.assistant.JsonFiles
import com.altatix.datasource.DataSourceException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/** A database to connect to: a server ([host], [port], [database]) or a SQLite [file]. */
data class ConnectionRequest(
    val name: String = "",
    val engine: String = "postgres",
    val host: String = "localhost",
    val port: Int? = null,
    val database: String = "",
    val user: String = "",
    val password: String = "",
    val file: String = "",
)

/** A kept connection ([id]) or an unsaved one to try. */
data class ConnectionCheckRequest(val id: String? = null, val connection: ConnectionRequest? = null)

/**
 * The id is a random UUID given by create and kept across updates.
 */
data class DataConnection(val id: String, val request: ConnectionRequest)

/** A connection as the web UI sees it: everything but the password. */
data class ConnectionView(
    val id: String, val name: String, val engine: String, val host: String, val port: Int?, val database: String,
    val user: String, val file: String, val hasPassword: Boolean,
)

data class Engine(val id: String, val name: String, val port: Int?)

data class DbObject(val schema: String?, val name: String, val type: String)

data class DbColumn(val name: String, val type: String, val nullable: Boolean, val default: String?)

data class DbIndex(val name: String, val columns: List<String>, val unique: Boolean)

data class DbTable(val schema: String?, val name: String, val columns: List<DbColumn>, val primaryKey: List<String>, val indexes: List<DbIndex>)

/**
 * The user's database connections, kept in [dir] (passwords in an owner-only file), and the one
 * open JDBC connection of each that browsing and the agents share.
 */
class ConnectionManager(dir: Path, private val root: () -> Path?) {
    /**
     * The connection list lives in one file in this directory.
     */
    private val files = JsonFiles(dir)
    /**
     * One shared JDBC connection per connection id, opened lazily by shared and dropped by
     * disconnect.
     */
    private val open = ConcurrentHashMap<String, Connection>()

    /**
     * Also the list valid() accepts. Each port is the default used when a request has none, and
     * SQLite has no port.
     */
    fun engines(): List<Engine> = listOf(Engine("postgres", "PostgreSQL", 5432), Engine("mysql", "MariaDB", 3306), Engine("sqlite", "SQLite", null), Engine("redis", "Redis", 6379))

    fun list(): List<ConnectionView> = kept().map { view(it) }

    /** Connection URLs written in the open folder's .env files, and its SQLite files. */
    fun found(): List<ConnectionRequest> {
        val folder = root() ?: return emptyList()
        val envs = ENV_FILES.map { folder.resolve(it) }.filter { Files.isRegularFile(it) }
            .flatMap { it.readText().lines() }
            .mapNotNull { line -> line.substringAfter('=', "").trim().trim('"', '\'').takeIf { it.isNotBlank() }?.let { parse(it) } }
        // Only files directly in the folder are listed, not subfolders. Each becomes a SQLite
        // request named after the file.
        val sqlite = Files.list(folder).use { all -> all.filter { it.name.endsWith(".db") || it.name.endsWith(".sqlite") }.toList() }
            .map { ConnectionRequest(it.name, "sqlite", file = it.toString()) }
        // distinct drops requests equal in every field, such as one URL written in two .env files.
        return (envs + sqlite).distinct()
    }

    /** A pasted postgres://, mysql://, mariadb://, redis://, jdbc: URL or .db file, or null when it is none of these. */
    fun parse(url: String): ConnectionRequest? {
        val text = url.trim()
        // A file path or jdbc:sqlite: URL is checked first, so a path such as data/app.db never
        // reaches the URI parsing below.
        if (text.endsWith(".db") || text.endsWith(".sqlite") || text.startsWith("jdbc:sqlite:")) {
            val file = text.removePrefix("jdbc:sqlite:")
            return ConnectionRequest(Path.of(file).fileName.toString(), "sqlite", file = file)
        }
        val uri = runCatching { URI(text.removePrefix("jdbc:")) }.getOrNull() ?: return null
        val engine = when (uri.scheme) {
            "postgres", "postgresql" -> "postgres"
            "mysql", "mariadb" -> "mysql"
            "redis" -> "redis"
            else -> return null
        }
        // Appending two blanks lets the pair destructure whatever is there: "app:pw" gives app and
        // pw, "app" gives app and "", and no user info gives "" and "".
        val (user, password) = (uri.rawUserInfo ?: "").split(':', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) } + listOf("", "")
        // Query parameters serve only as a fallback for a missing user or password, e.g.
        // ?user=app&password=pw.
        val query = uri.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        return ConnectionRequest(
            uri.host ?: "localhost", engine, uri.host ?: "localhost", uri.port.takeIf { it > 0 }, uri.path.orEmpty().trimStart('/'),
            user.ifBlank { query["user"].orEmpty() }, password.ifBlank { query["password"].orEmpty() },
        )
    }

    fun create(request: ConnectionRequest): ConnectionView {
        valid(request)
        // An empty name falls back to the database, then to the file.
        val connection = DataConnection(UUID.randomUUID().toString(), request.copy(name = request.name.ifBlank { request.database.ifBlank { request.file } }))
        // The whole list is written back with the new entry appended.
        save(kept() + connection)
        return view(connection)
    }

    /** Tries the connection and says what answered, or why nothing did. */
    suspend fun check(request: ConnectionCheckRequest): Map<String, Any?> {
        // A kept id wins over a pasted connection. With neither, the request is a 400.
        val target = request.id?.let { kept(it).request } ?: request.connection ?: throw DataSourceException("DATABASE_REQUEST", "Say which connection to check.")
        valid(target)
        return try {
            val version = runInterruptible(Dispatchers.IO) {
                // Redis is only reached here; its commands go through RedisManager.
                if (target.engine == "redis") Socket().use { it.connect(InetSocketAddress(target.host, target.port ?: 6379), 5_000); "Redis" }
                else connect(target).use { it.metaData.let { m -> "${m.databaseProductName} ${m.databaseProductVersion}" } }
            }
            mapOf("ok" to true, "version" to version)
        } catch (e: Exception) {
            // Cancellation from runInterruptible and any other failure are rethrown. Only driver
            // and network errors turn into ok=false with their message.
            if (e !is SQLException && e !is IOException) throw e
            mapOf("ok" to false, "error" to e.message)
        }
    }

    fun update(id: String, request: ConnectionRequest): ConnectionView {
        valid(request)
        val old = kept(id)
        // A blank password in an edit keeps the one already kept.
        val changed = DataConnection(id, request.copy(password = request.password.ifBlank { old.request.password }))
        // The shared connection was opened with the old settings, so it is closed here and
        // reopened on next use.
        disconnect(id)
        save(kept().map { if (it.id == id) changed else it })
        return view(changed)
    }

    fun delete(id: String) {
        // Looked up first, so an unknown id is a 404 rather than a silent no-op.
        kept(id)
        disconnect(id)
        save(kept().filter { it.id != id })
    }

    fun disconnect(id: String) {
        // A failing close is ignored, and the entry is removed either way.
        open.remove(id)?.runCatching { close() }
    }

    /**
     * Tables and views of every schema the driver reports, minus PostgreSQL's catalogs. A null
     * schema is not in the set, so it is kept.
     */
    suspend fun objects(id: String): List<DbObject> = shared(id) { c ->
        c.metaData.getTables(null, null, "%", arrayOf("TABLE", "VIEW")).use { rs ->
            generateSequence { if (rs.next()) DbObject(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE")) else null }
                .filter { it.schema !in SYSTEM_SCHEMAS }.toList()
        }
    }

    suspend fun table(id: String, schema: String, name: String): DbTable = shared(id) { c ->
        val s = schema.ifBlank { null }
        val m = c.metaData
        // A NULLABLE of 0 means no nulls, so both nullable and unknown count as nullable here.
        val columns = m.getColumns(null, s, name, "%").use { rs ->
            generateSequence { if (rs.next()) DbColumn(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("NULLABLE") != 0, rs.getString("COLUMN_DEF")) else null }.toList()
        }
        // No columns means no such table, and the method stops before the key and index lookups.
        if (columns.isEmpty()) throw DataSourceException("DATABASE_NOT_FOUND", "There is no table $name.", 404)
        val key = m.getPrimaryKeys(null, s, name).use { rs -> generateSequence { if (rs.next()) rs.getString("COLUMN_NAME") else null }.toList() }
        // getIndexInfo answers one row per index column, plus statistics rows with a null index
        // name that the filter drops. Grouping by name keeps first-seen order, so an index on (a,
        // b) gives columns [a, b] and takes its uniqueness from its first row.
        val indexes = m.getIndexInfo(null, s, name, false, false).use { rs ->
            generateSequence { if (rs.next()) Triple(rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"), !rs.getBoolean("NON_UNIQUE")) else null }
                .filter { it.first != null }.toList()
        }.groupBy { it.first }.map { (index, cols) -> DbIndex(index, cols.map { it.second }, cols.first().third) }
        DbTable(s, name, columns, key, indexes)
    }

    /** The kept connection [id]; an unknown id is a 404. */
    fun kept(id: String): DataConnection =
        kept().firstOrNull { it.id == id } ?: throw DataSourceException("DATABASE_NOT_FOUND", "There is no connection $id.", 404)

    /** A new JDBC connection of its own, for work that holds a transaction. */
    fun connect(id: String): Connection = connect(kept(id).request)

    /** Runs [work] on the connection's shared JDBC connection, opened on first use. */
    suspend fun <T> shared(id: String, work: (Connection) -> T): T = runInterruptible(Dispatchers.IO) {
        try {
            // compute runs atomically per id, so two callers never open two connections for it. A
            // connection that fails isValid within two seconds is replaced.
            val connection = open.compute(id) { _, c -> c?.takeIf { it.isValid(2) } ?: connect(id) }!!
            // Locking on the connection serializes work from different threads on the one shared
            // connection.
            synchronized(connection) { work(connection) }
        } catch (e: SQLException) {
            // A SQLException from opening or from the work becomes a 400. A DataSourceException,
            // such as the unknown-table 404, passes through unchanged.
            throw DataSourceException("DATABASE_ERROR", e.message ?: "The database refused.", 400)
        }
    }

    /**
     * Both server drivers get a ten-second connect timeout, given in seconds for PostgreSQL and in
     * milliseconds for MariaDB. Redis falls to the else branch.
     */
    private fun connect(request: ConnectionRequest): Connection = when (request.engine) {
        "postgres" -> DriverManager.getConnection(
            "jdbc:postgresql://${request.host}:${request.port ?: 5432}/${request.database}",
            Properties().apply { setProperty("user", request.user); setProperty("password", request.password); setProperty("connectTimeout", "10") },
        )
        // The current database only in objects and table, as a PostgreSQL connection reads its own.
        "mysql" -> DriverManager.getConnection(
            "jdbc:mariadb://${request.host}:${request.port ?: 3306}/${request.database}",
            Properties().apply { setProperty("user", request.user); setProperty("password", request.password); setProperty("connectTimeout", "10000"); setProperty("nullDatabaseMeansCurrent", "true") },
        )
        "sqlite" -> DriverManager.getConnection("jdbc:sqlite:${request.file}")
        else -> throw DataSourceException("DATABASE_REQUEST", "${request.engine} is not a SQL database.")
    }

    private fun valid(request: ConnectionRequest) {
        // Redis passes this check because engines() lists it. SQLite needs a file and PostgreSQL a
        // database; MariaDB and Redis need nothing more.
        if (engines().none { it.id == request.engine }) throw DataSourceException("DATABASE_REQUEST", "There is no engine named ${request.engine}.")
        if (request.engine == "sqlite" && request.file.isBlank()) throw DataSourceException("DATABASE_REQUEST", "Say which SQLite file.")
        if (request.engine == "postgres" && request.database.isBlank()) throw DataSourceException("DATABASE_REQUEST", "Say which database.")
    }

    /**
     * Read from disk on every call, with an empty list supplied by the lambda as the fallback, so
     * a change to the file shows at once.
     */
    private fun kept(): List<DataConnection> = files.read(CONNECTIONS, object : TypeReference<List<DataConnection>>() {}) { emptyList() }

    /**
     * secret = true, since the list holds the passwords.
     */
    private fun save(connections: List<DataConnection>) = files.write(CONNECTIONS, connections, secret = true)

    /**
     * hasPassword tells the UI whether a password is kept without sending it. An empty string
     * counts as none.
     */
    private fun view(c: DataConnection) = with(c.request) { ConnectionView(c.id, name, engine, host, port, database, user, file, password.isNotEmpty()) }

    private companion object {
        const val CONNECTIONS = "connections.json"
        val ENV_FILES = listOf(".env", ".env.local", ".env.development")
        /**
         * PostgreSQL's own catalogs, left out of objects().
         */
        val SYSTEM_SCHEMAS = setOf("pg_catalog", "information_schema")
    }
}
