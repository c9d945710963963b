/*
 * Small helpers that the master screen actions call after a row is picked or a save completes:
 * apply a chosen row, show a snackbar message, and send a reload signal.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.kirimIsyarat
import snr.keikopos.models.JenisModel

// Langkah kecil yang dipanggil aksi layar master: pilih baris jenis, pesan dan isyarat setelah simpan.

/** Aksi klik baris jenis: terapkan ke form, lalu tutup dialog daftar pada layar sempit. */
internal fun onClickListJenis(
    terapkanJenisKeForm: (JenisModel) -> Unit,
    item: JenisModel,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>,
): () -> Unit = {
    terapkanJenisKeForm(item)
    if (!isWideScreen.value) showListDialog.value = false
}

/** Pesan sukses simpan EDC; [isEdit] dibaca saat pesan tampil. */
internal suspend fun saveEdcNotify(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) {
    // Reads isEdit when the snackbar is shown, and suspends until that snackbar is dismissed.
    snackbarHostState.showSnackbar(if (isEdit.value) "EDC berhasil diperbarui" else "EDC berhasil disimpan")
}

/** Setelah EDC disimpan: beri isyarat agar layar lain memuat ulang. */
internal suspend fun saveEdcFollowUp() = kirimIsyarat()

/** Setelah biaya disimpan: beri isyarat agar layar lain memuat ulang. */
internal suspend fun saveFollowUp() = kirimIsyarat()
