package snr.keikopos.feature.sections.home_android

/** Katalog grup dan item laporan yang tampil di sidebar Laporan. */
val LAPORAN_SIDEBAR: List<LaporanSidebarGrup> = listOf(
    LaporanSidebarGrup(
        title = "Pajak",
        infoNames = listOf("Neraca"),
        items = listOf(
            LaporanSidebarItem("Laporan Pajak", infoNames = listOf("Neraca"))
        )
    ),

    LaporanSidebarGrup(
        title = "Laporan Kustom",
        items = listOf(
            LaporanSidebarItem("Custom Report", infoNames = listOf("LSCustomReport"), false)
        )
    ),

    LaporanSidebarGrup(
        title = "Produk",
        items = listOf(
            LaporanSidebarItem("Daftar Produk")
        )
    ),

    LaporanSidebarGrup(
        title = "Penjualan",
        infoNames = listOf("LPenjualan"),
        items = listOf(
            LaporanSidebarItem("Ringkasan Penjualan", infoNames = listOf("LSJualSummary"), false),
            LaporanSidebarItem("Ringkasan Penjualan Tanpa Detail", infoNames = listOf("LSJualSummary"), false),
            LaporanSidebarItem("Ringkasan Penjualan Dengan Detail", infoNames = listOf("LSJualDetail"), false),
            LaporanSidebarItem("Rekap per Barang", infoNames = listOf("LSJualBarang")),
            LaporanSidebarItem("Rekap per Nota", infoNames = listOf("LSJualNota"), false),
            LaporanSidebarItem("Rekap per Customer", infoNames = listOf("LSJualCustomer"), false),
            LaporanSidebarItem("Cara Bayar", infoNames = listOf("LSJualPayment"), false),
            LaporanSidebarItem("Transaksi Tukar Point", infoNames = listOf("LSJualPayment"), false),
            LaporanSidebarItem("Penjualan per Tipe Customer", infoNames = listOf("LSJualCustomer")),
            LaporanSidebarItem("Produk Terlaris", infoNames = listOf("LSJualTop"), false),
            LaporanSidebarItem("Penjualan Per Item", infoNames = listOf("LSJualTop"), false),
            LaporanSidebarItem("Penjualan per Customer", infoNames = listOf("LSJualCustomer"), false),
            LaporanSidebarItem("Penjualan per Supplier", infoNames = listOf("LSJualBarang"), false),
            LaporanSidebarItem("Sales Sumaries (Item & Kategori)", infoNames = listOf("LSJualTop"), false),
            LaporanSidebarItem("Penjualan Bulanan per Tahun", infoNames = listOf("LSJualTop"), false),
            LaporanSidebarItem("Penjualan Harian per Bulan", infoNames = listOf("LSJualTop"), false),
            LaporanSidebarItem("Penjualan per User", infoNames = listOf("LSJualUser"), false),
            LaporanSidebarItem("Penjualan & Stok", infoNames = listOf("LSJualBarang"), false)
        )
    ),

    LaporanSidebarGrup(
        title = "Sales Order",
        infoNames = listOf("SalesOrder"),
        items = listOf(
            LaporanSidebarItem("Daftar Sales Order", infoNames = listOf("SalesOrder")),
            LaporanSidebarItem("Sales Order Belum Terkirim", infoNames = listOf("SalesOrder")),
            LaporanSidebarItem("Rekap SO per Salesman", infoNames = listOf("SalesOrder"))
        )
    ),

    LaporanSidebarGrup(
        title = "F&B / Restoran",
        typeKeys = listOf("F&B"),
        infoNames = listOf("LPenjualan"),
        items = listOf(
            LaporanSidebarItem("Penjualan per Meja", infoNames = listOf("LSJualNota")),
            LaporanSidebarItem("Penjualan per Tipe Order", infoNames = listOf("LSJualNota")),
            LaporanSidebarItem("Penjualan per Pelayan", infoNames = listOf("LSJualUser")),
            LaporanSidebarItem("Menu Terlaris", infoNames = listOf("LSJualTop")),
            LaporanSidebarItem("Penggunaan Stok", infoNames = listOf("Penggunaan")),
            LaporanSidebarItem("Hutang Pajak & Servis", infoNames = listOf("LPenjualan"))
        )
    ),

    LaporanSidebarGrup(
        title = "Pembelian",
        infoNames = listOf("LPembelian"),
        items = listOf(
            LaporanSidebarItem("Pembelian per Barang", infoNames = listOf("LSBeliBarang"), false),
            LaporanSidebarItem("Pembelian per Nota", infoNames = listOf("LSBeliNota"), false),
            LaporanSidebarItem("Pembelian per Supplier", infoNames = listOf("LSBeliSupplier"), false),
            LaporanSidebarItem("Pembelian per Supplier/Batch", infoNames = listOf("LSBeliSupplier"))
        )
    ),

    LaporanSidebarGrup(
        title = "Stok",
        infoNames = listOf("LStock", "LPenyesuaian"),
        items = listOf(
            LaporanSidebarItem("Stok", infoNames = listOf("LSStokStatus"), false),
            LaporanSidebarItem("Nilai Stok", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Stok per Supplier", infoNames = listOf("LSStokStatus"), false),
            LaporanSidebarItem("Perhitungan Stok", infoNames = listOf("LSStokStatus"), false),
            LaporanSidebarItem("Opname", infoNames = listOf("LStock")),
            LaporanSidebarItem("Mutasi Stok", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Mutasi Stok Detail", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Kartu Stok", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Stok per Varian", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Barang Tidak Bergerak", infoNames = listOf("LSStokStatus"))
        )
    ),

    LaporanSidebarGrup(
        title = "Farmasi",
        typeKeys = listOf("APOTEK"),
        infoNames = listOf("LaporanFarmak"),
        items = listOf(
            LaporanSidebarItem("Stok per Kategori"),
            LaporanSidebarItem("Stok per Batch"),
            LaporanSidebarItem("Kartu Stok Batch"),
            LaporanSidebarItem("Segera Kadaluarsa"),
            LaporanSidebarItem("Kadaluarsa")
        )
    ),

    LaporanSidebarGrup(
        title = "Resep",
        typeKeys = listOf("APOTEK"),
        items = listOf(
            LaporanSidebarItem("Resep per Periode"),
            LaporanSidebarItem("Penjualan per Kategori Obat")
        )
    ),

    LaporanSidebarGrup(
        title = "SIPNAP (Narkotika/Psikotropika)",
        typeKeys = listOf("APOTEK"),
        infoNames = listOf("Sipnap"),
        items = listOf(
            LaporanSidebarItem("Rekap Narkotika/Psikotropika", infoNames = listOf("Sipnap")),
            LaporanSidebarItem("Laporan Pasien NAFZA", infoNames = listOf("Sipnap"))
        )
    ),

    LaporanSidebarGrup(
        title = "Stok Unit",
        excludeTypeKeys = listOf("F&B"),
        isUnit = true,
        infoNames = listOf("LStock"),
        items = listOf(
            LaporanSidebarItem("Laporan Stok Unit", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Riwayat Unit", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Umur Unit", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Stok Unit per Lokasi", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Pembelian Unit", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Mutasi Unit", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Kartu Unit", infoNames = listOf("LSStokStatus")),
            LaporanSidebarItem("Penjualan Unit", infoNames = listOf("LSJualBarang")),
            LaporanSidebarItem("Unit WIP", infoNames = listOf("Rekanan")),
            LaporanSidebarItem("HPP Produk Jadi", infoNames = listOf("BOM"))
        )
    ),

    LaporanSidebarGrup(
        title = "",
        hideTitle = true,
        isCompanies = true,
        infoNames = listOf("SPK", "BOM"),
        items = listOf(
            LaporanSidebarItem("BOM", infoNames = listOf("BOM")),
            LaporanSidebarItem("SPK", infoNames = listOf("SPK")),
            LaporanSidebarItem("Biaya Produksi", infoNames = listOf("SPK")),
            LaporanSidebarItem("Utang Jasa Rekanan", infoNames = listOf("SPK")),
            LaporanSidebarItem("Selisih Harga Serah & Terima", infoNames = listOf("SPK")),
            LaporanSidebarItem("Rekanan Lengkap", infoNames = listOf("SPK"))
        )
    ),

    LaporanSidebarGrup(
        title = "Bengkel / Servis",
        typeKeys = listOf("BENGKEL", "ELEKTRONIK"),
        infoNames = listOf("ServiceTicket"),
        items = listOf(
            LaporanSidebarItem("Servis per Perangkat", infoNames = listOf("ServiceTicket")),
            LaporanSidebarItem("Spare Part Terpakai", infoNames = listOf("ServiceTicket")),
            LaporanSidebarItem("Produktivitas Teknisi", infoNames = listOf("ServiceTicket")),
            LaporanSidebarItem("Servis per Status", infoNames = listOf("ServiceTicket"))
        )
    ),

    LaporanSidebarGrup(
        title = "Customer",
        infoNames = listOf("LCustomer", "LPiutang"),
        items = listOf(
            LaporanSidebarItem("Daftar Customer", infoNames = listOf("LCustomer")),
            LaporanSidebarItem("Daftar Piutang", infoNames = listOf("LSPiutangDaftar"), false),
            LaporanSidebarItem("Penerimaan Piutang", infoNames = listOf("LPiutang")),
            LaporanSidebarItem("Piutang Jatuh Tempo", infoNames = listOf("LSPiutangDaftar"), false),
            LaporanSidebarItem("Kartu Piutang", infoNames = listOf("LSPiutangDaftar"), false),
            LaporanSidebarItem("Kartu Point", infoNames = listOf("LCustomer"))
        )
    ),

    LaporanSidebarGrup(
        title = "Supplier",
        infoNames = listOf("LSupplier", "LHutang"),
        items = listOf(
            LaporanSidebarItem("Daftar Supplier", infoNames = listOf("LSupplier")),
            LaporanSidebarItem("Daftar Hutang", infoNames = listOf("LSHutangDaftar"), false),
            LaporanSidebarItem("Pembayaran Hutang", infoNames = listOf("LHutang")),
            LaporanSidebarItem("Hutang Jatuh Tempo", infoNames = listOf("LSHutangDaftar"), false),
            LaporanSidebarItem("Kartu Hutang", infoNames = listOf("LSHutangDaftar"), false)
        )
    ),

    LaporanSidebarGrup(
        title = "Lainnya",
        infoNames = listOf("ByOperasional", "LReturJual", "LReturBeli", "LPenjualan"),
        items = listOf(
            LaporanSidebarItem("Biaya Operasional", infoNames = listOf("ByOperasional"), false),
            LaporanSidebarItem("Retur Jual", infoNames = listOf("LReturJual"), false),
            LaporanSidebarItem("Retur Beli", infoNames = listOf("LReturBeli"), false),
            LaporanSidebarItem("Log Void", infoNames = listOf("LPenjualan")),
            LaporanSidebarItem("Diskon Override", infoNames = listOf("LPenjualan"))
        )
    ),

    LaporanSidebarGrup(
        title = "Akuntansi",
        infoNames = listOf("CoA", "Neraca"),
        items = listOf(
            LaporanSidebarItem("Neraca - Skontro", infoNames = listOf("Neraca"), false),
            LaporanSidebarItem("Neraca - Staffel", infoNames = listOf("Neraca"), false),
            LaporanSidebarItem("Neraca - Mutasi", infoNames = listOf("Neraca"), false),
            LaporanSidebarItem("Laba Rugi", infoNames = listOf("LabaRugi"), false),
            LaporanSidebarItem("Buku Besar", infoNames = listOf("BukuBesar"), false),
            LaporanSidebarItem("Arus Kas", infoNames = listOf("Neraca")),
            LaporanSidebarItem("Laba Rugi Multi-Bulan", infoNames = listOf("LabaRugi")),
            LaporanSidebarItem("Perubahan Modal", infoNames = listOf("Neraca")),
            LaporanSidebarItem("Jurnal List", infoNames = listOf("JurnalList"), false)
        )
    ),

    LaporanSidebarGrup(
        title = "PPN",
        infoNames = listOf("LPenjualan", "LPembelian"),
        requiresPpn = true,
        items = listOf(
            LaporanSidebarItem("PPN Keluaran", infoNames = listOf("LPenjualan")),
            LaporanSidebarItem("PPN Masukan", infoNames = listOf("LPembelian"))
        )
    )
)

/** Judul seluruh item laporan di sidebar, tanpa duplikat. */
val JUDUL_LAPORAN_SIDEBAR: Set<String> =
    LAPORAN_SIDEBAR.flatMap { grup -> grup.items.map { it.title } }.toSet()
