/*
 * Provides a process-wide reload signal: screens that change data emit into one shared flow, and
 * list screens collect it through LaunchedEffectIsyarat for as long as their composition lives.
 */
package snr.keikopos.global

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.MutableSharedFlow

/** Isyarat muat ulang bersama: layar yang mengubah data mengirim, layar daftar mendengarkan. */
private val isyaratMuatUlang = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

/** Mengirim isyarat muat ulang ke semua layar yang sedang mendengarkan. */
suspend fun kirimIsyarat() = isyaratMuatUlang.emit(Unit)

/** Nama lain [kirimIsyarat]. */
suspend fun kirimIsyaratRefresh() = kirimIsyarat()

/**
 * Menjalankan [onIsyarat] setiap kali isyarat muat ulang datang, selama komposisi ini hidup.
 * Pendengar dimulai ulang bila salah satu [keys] berubah.
 */
@Composable
fun LaunchedEffectIsyarat(keys: Array<out Any?> = emptyArray(), onIsyarat: suspend () -> Unit) {
    // The flow has no replay, so a signal sent while nothing is collecting is lost. A listener
    // restarted by new keys sees only later signals. Up to 8 signals can wait for a slow collector
    // before emit suspends.
    LaunchedEffect(*keys) { isyaratMuatUlang.collect { onIsyarat() } }
}
