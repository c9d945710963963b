package snr.keikopos.feature.produksi

/** Baris hasil di dialog Selesai SPK: sama dengan [ResultItem]. */
typealias SPKScreenResultItem = ResultItem
