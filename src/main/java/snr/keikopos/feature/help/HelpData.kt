package snr.keikopos.feature.help

/** Panduan singkat per layar: satu bagian per layar, tiap bagian berisi beberapa topik. */
object HelpData {
    data class HelpItem(val title: String, val content: String)
    data class HelpSection(val title: String, val items: List<HelpItem>)

    val sections: List<HelpSection> = listOf(
        HelpSection("Login", listOf(
            HelpItem("Login master", "Masukkan email dan password akun pemilik toko. Setelah akun diperiksa server, pilih user kasir/admin di layar berikutnya."),
            HelpItem("Pengaturan koneksi", "Mode STAND_ALONE memakai database komputer ini saja, LOCAL_LAN memakai server lokal toko (IP mesin server), CLOUD_VPS memakai server cloud toko."),
            HelpItem("Masa aktif", "Bila masa aktif lisensi habis, login berhenti dengan pemberitahuan. Perpanjang langganan lalu login kembali."),
        )),
        HelpSection("Layar Utama", listOf(
            HelpItem("Menu samping", "Pilih Home, Master Data, Transaksi, Laporan atau Tools. Dokumen yang dibuka tampil sebagai tab di atas area kerja."),
            HelpItem("Tab dokumen", "Ctrl+Tab / Ctrl+Shift+Tab berpindah tab, Ctrl+W menutup tab aktif. Tanda • berarti ada perubahan yang belum disimpan."),
        )),
        HelpSection("Barang", listOf(
            HelpItem("Tambah barang", "Isi kode, nama, satuan dan harga, lalu simpan. Barcode boleh sama dengan kode."),
            HelpItem("Cari barang", "Ketik kode, nama atau barcode di kolom cari; daftar tersaring saat mengetik."),
        )),
        HelpSection("Pecah Stok", listOf(HelpItem("Pecah stok", "Ubah satu satuan besar menjadi satuan kecil (mis. dus ke pcs); stok kedua barang disesuaikan."))),
        HelpSection("Transfer Stock", listOf(HelpItem("Transfer stok", "Pindahkan barang antar lokasi; stok lokasi asal berkurang dan lokasi tujuan bertambah."))),
        HelpSection("Stock Opname", listOf(HelpItem("Stock opname", "Catat hasil hitung fisik; selisih dengan stok sistem dibukukan sebagai penyesuaian."))),
        HelpSection("Penggunaan Stok", listOf(HelpItem("Penggunaan stok", "Catat barang yang dipakai sendiri (bukan dijual) agar stok dan biaya tercatat."))),
        HelpSection("Retur Pembelian", listOf(HelpItem("Retur pembelian", "Pilih faktur pembelian, isi jumlah yang dikembalikan ke supplier, lalu simpan."))),
        HelpSection("Resto Order", listOf(HelpItem("Order meja", "Pilih meja, tambahkan menu ke pesanan, kirim ke dapur, lalu bayar saat tamu selesai."))),
        HelpSection("BOM", listOf(HelpItem("Resep produksi", "Daftarkan bahan dan jumlahnya untuk membuat satu satuan barang jadi."))),
        HelpSection("Rekanan", listOf(HelpItem("Rekanan produksi", "Data pihak luar yang mengerjakan produksi (maklon) beserta kontaknya."))),
        HelpSection("Proses Jurnal", listOf(HelpItem("Proses jurnal", "Bentuk jurnal akuntansi dari transaksi periode yang dipilih."))),
        HelpSection("Cross-Check", listOf(HelpItem("Cross-check", "Bandingkan saldo jurnal dengan data transaksi untuk menemukan selisih."))),
    )

    /** Bagian panduan untuk layar [nama] (tanpa beda huruf besar/kecil). */
    fun forScreen(nama: String): HelpSection? = sections.firstOrNull { it.title.equals(nama.trim(), ignoreCase = true) }

    /** Topik berjudul [judul] beserta bagiannya. */
    fun item(judul: String): Pair<HelpSection, HelpItem>? =
        sections.firstNotNullOfOrNull { s -> s.items.firstOrNull { it.title == judul }?.let { s to it } }

    /** Topik yang judul atau isinya memuat [kata]. */
    fun searchHelp(kata: String): List<Pair<HelpSection, HelpItem>> = sections.flatMap { s ->
        s.items.filter { it.title.contains(kata, ignoreCase = true) || it.content.contains(kata, ignoreCase = true) }.map { s to it }
    }
}
