/*
 * Declares the Koin module the screens draw from and starts Koin once per process. The session,
 * receipt service and sync manager are singletons. DAOs and repositories are factories, so each
 * injection reads whatever database or switcher is current at that moment.
 */
package snr.keikopos

import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.sections.SyncManager
import snr.keikopos.hardware.ReceiptService

/**
 * Objek yang diambil layar lewat `koinInject`. DAO dan repository dibuat tiap diminta dari
 * database/switcher sesi yang sedang berlaku (berganti saat login atau tukar database).
 */
val appModule = module {
    single { SessionManager.getInstance() }
    single { ReceiptService() }
    single { SyncManager() }
    // factory rather than single: a cached DAO would keep pointing at the database that was open
    // before the last login or database switch.
    factory { DatabaseHelper.database.mejaDao() }
    factory { DatabaseHelper.database.restoCartDao() }
    factory { DatabaseHelper.database.barangDao() }
    factory { RepositoryHelper.dashboardRepository }
    factory { RepositoryHelper.jualRepository }
}

/** Mulai Koin sekali untuk seluruh proses (semua jendela memakai konteks global yang sama). */
fun mulaiKoin() {
    // The null check turns repeat calls, for example from another window's composition, into
    // nothing instead of a second startKoin, which Koin rejects.
    if (GlobalContext.getOrNull() == null) startKoin { modules(appModule) }
}
