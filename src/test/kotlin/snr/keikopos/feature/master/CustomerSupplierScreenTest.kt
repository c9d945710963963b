/*
 * Runs the same master-data script on the customer screen and on the supplier screen. putaran does
 * the clicks and typing, and the lambda passed in reads (kode, nama) from the matching repository.
 * Each test renders its own screen first, then calls putaran with that screen's search label.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.SupplierRepository

/** Layar customer dan supplier: kode/nama kosong ditolak, kode kembar ditolak, simpan, cari, ubah, hapus. */
class CustomerSupplierScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()

    @AfterTest
    fun tutup() = toko.tutup()

    /** Satu putaran lewat layar master berkode; [data] membaca (kode, nama) aktif dari database. */
    private fun putaran(cari: String, data: () -> List<Pair<String, String?>>) {
        // The kode check runs before the name check, so an empty form only reports the kode.
        rule.klik("SIMPAN")
        rule.tampil("Kode tidak boleh kosong")
        rule.isian("Kode").performTextInput("A1")
        rule.klik("SIMPAN")
        rule.tampil("Nama tidak boleh kosong")
        rule.isian("Nama").performTextInput("Ani")
        // The next step appends A1 into Kode, so the form must be empty after a good save;
        // otherwise the field would read A1A1.
        rule.klik("SIMPAN")
        rule.isian("Kode").performTextInput("A1")
        rule.isian("Nama").performTextInput("Kembar")
        rule.klik("SIMPAN")
        rule.tampil("Kode A1 sudah dipakai")
        // BATAL clears the rejected input, so B2 is typed into an empty field.
        rule.klik("BATAL")
        rule.isian("Kode").performTextInput("B2")
        rule.isian("Nama").performTextInput("Budi")
        rule.klik("SIMPAN")
        // Sorted because the test does not rely on the order the repository returns.
        assertEquals(listOf("A1" to "Ani", "B2" to "Budi"), data().sortedBy { it.first })

        // The lowercase partial search hides the first record, so matching ignores case and
        // accepts part of a name.
        rule.isian(cari).performTextInput("bud")
        rule.waitForIdle()
        rule.onNodeWithText("Ani").assertDoesNotExist()
        rule.onNodeWithText("Budi").performClick(); rule.waitForIdle()
        rule.isian("Nama").performTextReplacement("Budi S")
        rule.klik("UPDATE")
        // Selecting by the updated name shows that the list refreshed after UPDATE.
        rule.onNodeWithText("Budi S").performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        // After the delete only one record is left, so no sorting is needed.
        assertEquals(listOf("A1" to "Ani"), data())
    }

    @Test
    fun customer() {
        rule.setContent { CustomerScreen(onBack = {}) }
        putaran("Cari Daftar Customer") { CustomerRepository().getCustomerEntities().map { it.kode to it.nama } }
    }

    @Test
    fun supplier() {
        rule.setContent { SupplierScreen(onBack = {}) }
        putaran("Cari Daftar Supplier") { SupplierRepository().getSupplierEntities().map { it.kode to it.nama } }
    }
}
