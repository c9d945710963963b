/*
 * Builds a session switcher for each operation mode in turn through RepositoryHelper. It checks
 * that only STAND_ALONE leaves syncRepositoryAda() null, and that getSwitcher() then returns that
 * very instance. The AfterTest hook resets the switcher so later tests do not inherit the last one
 * built.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import snr.keikopos.db.RepositoryHelper

/** Switcher sesi menurut mode: hanya mode server yang punya antrean sinkron. */
class RepositorySwitcherTest {
    @AfterTest
    fun lepas() = RepositoryHelper.resetSwitcher()

    @Test
    fun antreanSinkronHanyaDiModeServer() {
        val http = HttpClient()
        for (nama in listOf("STAND_ALONE", "LOCAL_LAN", "CLOUD_VPS")) {
            val s = RepositoryHelper.bangunSwitcherSesi(http, "", "", OperationMode.valueOf(nama))
            if (nama == "STAND_ALONE") assertNull(RepositoryHelper.syncRepositoryAda(), nama)
            else assertNotNull(RepositoryHelper.syncRepositoryAda(), nama)
            // Identity (===), not equality: the helper must hold the instance just built, and each
            // pass of the loop replaces the one before it.
            assert(RepositoryHelper.getSwitcher() === s)
        }
        http.close()
    }
}
