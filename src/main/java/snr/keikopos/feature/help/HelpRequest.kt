package snr.keikopos.feature.help

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Permintaan membuka satu topik bantuan (mis. dari pencarian); layar utama menampilkannya. */
object HelpRequest {
    var judul by mutableStateOf<String?>(null)
        private set

    fun buka(title: String) {
        judul = title
    }

    fun tutup() {
        judul = null
    }
}
