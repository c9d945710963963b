package snr.keikopos.feature.laporan.stock

/** Saldo awal kartu stok periode ini. */
val KartuStockData.stokAwal: Double get() = computedSaldoAwal

/** Stok buku sekarang menurut ledger (null bila diagnosa ledger tidak dijalankan). */
val KartuStockData.stokBukuSekarang: Double? get() = saldoAkhirLedger

/** Selisih stok aplikasi terhadap stok buku ledger. */
val KartuStockData.selisihStokSekarang: Double? get() = selisihLedger
