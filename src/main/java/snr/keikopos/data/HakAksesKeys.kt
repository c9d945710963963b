package snr.keikopos.data

/** Kunci izin yang diperiksa layar-layar (hasPermission dan izin menu). */
object HakAksesKeys {
    /** Semua kunci; dipakai untuk hak akses "Admin" bawaan bila server tidak mengirim hak akses. */
    val allKeys: List<String> = listOf(
        "Akses", "BOM", "Barang", "Biaya", "BilyetGiro", "BukuBesar", "ByOperasional", "CoA",
        "ConnectedAccount", "Customer", "Dashboard", "Device", "Diagnostik", "EDC", "Editing",
        "Expedisi", "ExportImport", "Hutang", "Jenis", "JurnalList", "JurnalUmum", "KasKeluar",
        "KasMasuk", "KelolaDB", "LCustomer", "LHutang", "LPembelian", "LPenjualan", "LPenyesuaian",
        "LPiutang", "LReturBeli", "LReturJual", "LSBeliBarang", "LSBeliNota", "LSBeliSupplier",
        "LSCustomReport", "LSHutangDaftar", "LSJualBarang", "LSJualCustomer", "LSJualDetail",
        "LSJualNota", "LSJualPayment", "LSJualSummary", "LSJualTop", "LSJualUser", "LSPiutangDaftar",
        "LSStokStatus", "LStock", "LSupplier", "LabaRugi", "LaporanFarmak", "Lokasi", "Meja",
        "Mekanik", "Neraca", "PecahStock", "Pembelian", "Penggunaan", "Penjualan", "Penyesuaian",
        "Perusahaan", "Piutang", "PpobHarga", "PrinterTest", "ProsesJurnal", "Rekanan", "Resep",
        "Reservasi", "ReturBeli", "ReturJual", "SPK", "SalesOrder", "ServiceTicket", "Setting",
        "Sipnap", "Supplier", "SyncData", "UangMukaSupplier", "Users", "Warranty",
    )
}
