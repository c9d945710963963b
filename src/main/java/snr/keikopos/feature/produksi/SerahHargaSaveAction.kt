/*
 * Callable that saves an edited serah price for one material code: it parses the typed text and
 * closes the editor, then in a coroutine writes the price to every loaded row with that code,
 * reloads the materials and reports success in a snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.laporan.SumberDataProduksi

internal class SerahHargaSaveAction(
    private val m: ProductionMaterialUseEntity,
    private val scope: CoroutineScope,
    private val editingSerahValue: MutableState<String>,
    private val editingSerahKode: MutableState<String?>,
    private val item: ProductionOrderEntity,
    private val snackbarHostState: SnackbarHostState,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    private val sumberProduksi: SumberDataProduksi,
    private val toastLevel: MutableState<ToastLevel>
) : () -> Unit {

    override fun invoke() {
        // Empty input stores 0.0; unparseable input, such as "1.2.3", is rejected and nothing is
        // stored; "12,5" parses as 12.5.
        val teks = editingSerahValue.getEditingSerahValue()
        val nilai = if (teks.isEmpty()) 0.0 else teks.replace(",", ".").toDoubleOrNull() ?: return
        val kode = m.kodeBahan
        // The editor closes before the database work starts, so it stays closed even if saving
        // fails; rejected input returns above and leaves it open.
        editingSerahKode.setEditingSerahKode(null)
        scope.launch {
            try {
                val dao = DatabaseHelper.getDatabase().productionMaterialUseDao()
                // Only rows currently in materialItems are updated; each row with the code is
                // copied with the new price and upserted, so several rolls share one price.
                materialItems.getMaterialItems()
                    .filter { it.kodeBahan == kode }
                    .forEach { dao.upsert(it.copy(hargaSerah = nilai)) }
                // Reloading from bahanSpk replaces the in-memory list with what is now stored.
                materialItems.setMaterialItems(bahanSpk(sumberProduksi, item.noSpk))
                toastLevel.setToastLevel(ToastLevel.Success)
                snackbarHostState.showSnackbar("Harga serah $kode diterapkan ke semua roll")
            } catch (e: Exception) {
                // Failures are only printed: no snackbar appears and the toast level is left
                // unchanged.
                println("[SPK] ubah harga serah: ${e.message}")
            }
        }
    }
}
