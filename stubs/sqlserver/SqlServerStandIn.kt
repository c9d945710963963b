// STAND-IN for the old program's SQL Server (the data import's source), which can't be had here.
// A JDBC driver, registered in META-INF/services/java.sql.Driver beside the real SQL Server driver,
// that answers only `jdbc:sqlserver://` URLs for this machine (localhost, 127.0.0.1) whose
// databaseName has a script `sqlserver-stand-in/<databaseName>.sql` in the working folder: it opens
// a new in-memory H2 database in MSSQLServer mode and runs that script in it, so the importer's own
// queries read whatever rows the script holds. Any other URL it declines, and the real driver
// answers it (with no server listening, the real driver's connection message).
package snr.keikopos.stubs.sqlserver

import java.io.File
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.SQLFeatureNotSupportedException
import java.util.Properties
import java.util.logging.Logger
import org.h2.tools.RunScript

class SqlServerStandIn : Driver {
    /** Skrip untuk [url]: null bila bukan URL SQL Server mesin ini atau skrip databasenya tidak ada. */
    private fun skrip(url: String?): File? {
        if (url == null || !url.startsWith(AWALAN)) return null
        val bagian = url.removePrefix(AWALAN).split(';')
        if (bagian[0].substringBefore(':').substringBefore('\\').lowercase() !in setOf("localhost", "127.0.0.1")) return null
        val database = bagian.drop(1).map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim().equals("databaseName", true) }?.get(1)?.trim() ?: return null
        return File(System.getProperty("user.dir"), "sqlserver-stand-in/$database.sql").takeIf { it.isFile }
    }

    /**
     * Ignores info and any user or password, unlike the SQL Server driver, which signs in with
     * them. Each call builds a private in-memory database from the script, so writes are not
     * shared between connections and are lost on close.
     */
    override fun connect(url: String?, info: Properties?): Connection? {
        val berkas = skrip(url) ?: return null
        val c = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE")
        berkas.reader().use { RunScript.execute(c, it) }
        return c
    }

    override fun acceptsURL(url: String?) = skrip(url) != null
    override fun getPropertyInfo(url: String?, info: Properties?) = emptyArray<DriverPropertyInfo>()
    override fun getMajorVersion() = 1
    override fun getMinorVersion() = 0
    override fun jdbcCompliant() = false
    override fun getParentLogger(): Logger = throw SQLFeatureNotSupportedException()

    private companion object {
        const val AWALAN = "jdbc:sqlserver://"

        init {
            DriverManager.registerDriver(SqlServerStandIn())
        }
    }
}
