/*
 * Manages one JDBC connection to the old program's SQL Server. connect must run before query, and
 * close releases the connection. Because the class is AutoCloseable, callers can wrap it in use so
 * the connection is closed even on failure.
 */
package snr.keikopos.import_data

import java.sql.Connection
import java.sql.DriverManager

/**
 * Pembaca database SQL Server program lama lewat JDBC (`jdbc:sqlserver:`). Driver JDBC SQL Server
 * harus ada di class path saat dijalankan; tanpa driver, [connect] gagal dengan pesan JDBC-nya.
 */
class SqlServerReader(
    private val server: String,
    private val database: String,
    private val username: String,
    private val port: Int,
    private val password: String,
) : AutoCloseable {
    private var conn: Connection? = null

    fun connect() {
        // Closing first means a repeated connect does not leave an earlier connection open.
        close()
        conn = DriverManager.getConnection(
            "jdbc:sqlserver://${server.trim()}:$port;databaseName=${database.trim()};encrypt=false;trustServerCertificate=true",
            username, password,
        )
    }

    /** Baris hasil [sql] (nilai [args] sebagai parameter), tiap baris peta label kolom -> nilai. */
    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> {
        // Calling query before connect or after close throws IllegalStateException with this
        // message.
        val c = checkNotNull(conn) { "Belum terhubung ke SQL Server" }
        return c.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, v -> st.setObject(i + 1, v) }
            st.executeQuery().use { rs ->
                val md = rs.metaData
                val label = (1..md.columnCount).map { md.getColumnLabel(it) }
                // Keys come from getColumnLabel, so SQL AS aliases become the map keys. If two
                // columns share a label, associate keeps the later value.
                buildList { while (rs.next()) add(label.withIndex().associate { (i, l) -> l to rs.getObject(i + 1) }) }
            }
        }
    }

    override fun close() {
        // Errors while closing are swallowed and conn is cleared anyway, so close can be called
        // repeatedly.
        runCatching { conn?.close() }
        conn = null
    }
}
