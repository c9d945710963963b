package kotlinx.coroutines

/** [runBlocking] yang dipanggil dari kode biasa (laporan, aksi keranjang) untuk menunggu kerja suspend. */
fun <T> runBlockingK(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)
