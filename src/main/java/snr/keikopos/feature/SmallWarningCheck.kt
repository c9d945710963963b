/*
 * Decides whether a "small" tenant should see a near-limit warning. It loads the item and location
 * counts into the given states and compares them, with the caller's daily transaction count,
 * against the small-type limits. It raises showSmallWarning and marks
 * MainScreen.smallWarningShownOnce so the warning appears at most once.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.services.TenantLimitService

private suspend fun smallWarningCheck(
    sessionManager: SessionManager,
    warnBarang: MutableIntState,
    warnLokasi: MutableIntState,
    warnTransaksi: MutableIntState,
    showSmallWarning: MutableState<Boolean>
) {
    // Any of these early exits leaves the counts untouched: warning already shown, type not
    // "small" after trimming and lowercasing (a null type also exits), or suppression stored as
    // exactly "true".
    if (MainScreen.smallWarningShownOnce) return
    val type = sessionManager.getMuType()?.trim()?.lowercase()
    if (type != "small") return
    if (AppSettingService().getItem("suppress_small_warning") == "true") return
    try {
        warnBarang.intValue = RepositoryHelper.getBarangRepository().getBarangCount()
        warnLokasi.intValue = RepositoryHelper.getLokasiRepository().getLokasiList().size
        val limits = TenantLimitService.getLimitsForType("small")
        val nearItem = TenantLimitService.isNearLimit(warnBarang.intValue, limits.maxItems)
        // warnTransaksi is not loaded here, so the check uses whatever count the caller last
        // stored.
        val nearTx = TenantLimitService.isNearLimit(warnTransaksi.intValue, limits.maxTransactionsPerDay)
        val nearLoc = TenantLimitService.isNearLimit(warnLokasi.intValue, limits.maxLocations)
        if (nearItem || nearTx || nearLoc) {
            showSmallWarning.value = true
            // The flag is set only when a warning is raised, so a check that finds nothing near a
            // limit can run again later.
            MainScreen.smallWarningShownOnce = true
        }
    } catch (_: Exception) { }
}
