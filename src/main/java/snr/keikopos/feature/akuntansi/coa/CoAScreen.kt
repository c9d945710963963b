/*
 * Edits the chart of accounts in one screen, with a form row at the top for creating or changing
 * an account and a searchable list below. The list comes from the repository's account flow, so
 * saves and deletes appear without a manual reload. Clicking a row copies it into the form and
 * switches to edit mode, which locks the code field and shows HAPUS and BATAL. A successful save,
 * a delete or BATAL returns the form to an empty account.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.KonfirmasiHapus
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput

/** Bagan akun (CoA): daftar, cari, tambah, ubah dan hapus akun. */
@Composable
fun CoAScreen(onBackButton: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.getCoARepository()
    val pesan = rememberPesanLayar()
    val semua by repo.getAllAkun().collectAsState(emptyList())
    var cari by remember { mutableStateOf("") }
    var form by remember { mutableStateOf(AkunEntity()) }
    var isEdit by remember { mutableStateOf(false) }
    var hapus by remember { mutableStateOf<AkunEntity?>(null) }
    // Matches the search text against the code or the name, ignoring case; a blank search keeps
    // every account.
    val daftar = semua.filter { cari.isBlank() || it.kodeAkun.contains(cari, true) || it.nama.contains(cari, true) }

    LayarAkuntansi("Bagan Akun (CoA)", onBackButton, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                // The code is trimmed on every keystroke and is read-only in edit mode, so an
                // update always targets the account that was loaded.
                CustomInput(form.kodeAkun, { form = form.copy(kodeAkun = it.trim()) }, "Kode Akun", Modifier.weight(1f), readOnly = isEdit)
                CustomInput(form.nama, { form = form.copy(nama = it) }, "Nama Akun", Modifier.weight(2f))
                CustomExposedDropdown(form.posisi, "Posisi", listOf("Debet", "Kredit"), { form = form.copy(posisi = it) }, Modifier.weight(1f))
                // A header of 0 shows as an empty field. Input keeps only digits, at most nine, so
                // the value always fits in an Int. For example, "12a3" becomes 123 and an empty
                // field becomes 0.
                CustomInput(form.header.takeIf { it != 0 }?.toString().orEmpty(),
                    { t -> form = form.copy(header = t.filter(Char::isDigit).take(9).toIntOrNull() ?: 0) }, "Header", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomButton(if (isEdit) "UPDATE" else "SIMPAN", onClick = {
                    val ok = pesan.coba(if (isEdit) "Perubahan disimpan" else "Akun tersimpan") {
                        check(form.kodeAkun.isNotBlank()) { "Kode akun tidak boleh kosong" }
                        check(form.nama.isNotBlank()) { "Nama akun tidak boleh kosong" }
                        // This applies only to new accounts and fails when the code exists with
                        // isDeleted 0. A missing code (null, which is not 0) or a soft-deleted
                        // code passes, so a deleted code can be saved again.
                        check(isEdit || repo.getAkunById(form.kodeAkun)?.isDeleted != 0) { "Kode akun ${form.kodeAkun} sudah ada" }
                        repo.saveAkun(form)
                    }
                    if (ok) { form = AkunEntity(); isEdit = false }
                })
                if (isEdit) {
                    CustomButton("HAPUS", onClick = { hapus = form }, variant = CustomButtonVariant.Danger)
                    CustomButton("BATAL", onClick = { form = AkunEntity(); isEdit = false }, variant = CustomButtonVariant.Neutral)
                }
            }
        }
        CustomInput(cari, { cari = it }, "Cari")
        // Each row shows the header number only when it is non-zero. Clicking a row loads that
        // account into the form for editing.
        daftar.forEach { a ->
            BarisDaftar(listOf("${a.kodeAkun}  ${a.nama}", a.posisi, if (a.header != 0) "Header ${a.header}" else ""),
                onClick = { form = a; isEdit = true })
        }
    }
    // The confirmation shows while hapus is set. After the user confirms, the form and edit mode
    // are reset even if the delete fails, and in that case coba shows the error.
    KonfirmasiHapus(hapus?.let { "akun ${it.kodeAkun} ${it.nama}" }, onYa = {
        hapus?.let { a -> pesan.coba("Akun ${a.kodeAkun} dihapus") { repo.deleteAkun(a.kodeAkun) } }
        hapus = null; form = AkunEntity(); isEdit = false
    }, onBatal = { hapus = null })
}
