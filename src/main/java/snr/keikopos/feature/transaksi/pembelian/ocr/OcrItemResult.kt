/*
 * Carries one invoice row from reading through matching against local barang, with its price, unit
 * and suggested-price data. Each piece of data is stored in one field; the alias names are
 * getters, parameters of an extra copy overload, or parameters of the companion invoke. In that
 * copy, each alias defaults to the previous name and only the last one reaches the constructor. So
 * copy(barangKode = "A") stores "A", while copy(barangKode = "A", matchedKode = "B") stores "B".
 * The same holds for hppEfektif, hppPerPcs and hpp, and for kandidat, kandidatList and
 * kandidatBarang. matched is derived from barangKode only through the constructor default; copy
 * passes the old value on unless it is given.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

/** Keadaan pencocokan baris faktur dengan barang lokal. */
enum class OcrMatchStatus { PENDING, MATCHED, NOT_FOUND, NO_BARCODE }

/**
 * Barang lokal yang mungkin dimaksud sebuah baris faktur; [skor] 0..100 (nama lain confidence).
 */
data class OcrKandidatBarang(
    val kode: String,
    val nama: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val skor: Int = 0,
) {
    /**
     * Read-only alias; the stored value is always skor.
     */
    val confidence: Int get() = skor

    companion object {
        /**
         * Lets callers pass confidence by name, as in OcrKandidatBarang(kode, nama, satuan, hpp,
         * confidence = 80). This call leaves harga null and stores 80 in skor.
         */
        operator fun invoke(kode: String, nama: String?, satuan: String?, hpp: Double?, confidence: Int) =
            OcrKandidatBarang(kode, nama, satuan, hpp, null, confidence)
    }
}

/**
 * Satu baris faktur hasil baca beserta hasil pencocokannya dengan barang lokal.
 *
 * Dari faktur: [nama], [barcode], [qty] dalam [satuan] seharga [hargaSatuan], [discount] rupiah,
 * [konversi] = isi satuan terkecil per satuan itu. Hasil cocok: [barangKode]/[barangNama] (dan
 * varian), [status], [kandidat] bila dicocokkan lewat nama, [hppEfektif] = HPP per satuan
 * terkecil, satuan pilihan [selectedSatuan] dengan konversinya di [konversiPerSatuan], serta HPP
 * dan harga jual lama/usulan untuk ditampilkan.
 *
 * Pemanggil memakai nama lain untuk beberapa kolom; konstruktor (invoke), [copy] dan getter
 * menerima nama-nama itu: kodeBarang/matchedKode = barangKode, namaBarang/matchedNama/namaMatch =
 * barangNama, kodeVarian = varianId, varianNilai = varianLabel, matchStatus = status,
 * kandidatList/kandidatBarang/kandidatBarangSulit = kandidat, konversiQty/isiKemasan = konversi,
 * konversiQtyPerSatuan = konversiPerSatuan, catatanKemasan = deskripsiKemasan, diskon = discount,
 * namaBesar = satuanBesar, namaKecil/satuanTerkecil = satuanKecil, hppPerPcs/hpp = hppEfektif,
 * hargaLama = hargaJualLamaDb, satuanMasterMatch = satuanDefault.
 */
data class OcrItemResult(
    val nama: String = "",
    val barcode: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val hargaSatuan: Double = 0.0,
    val discount: Double = 0.0,
    val konversi: Double = 1.0,
    val konversiPerSatuan: Map<String, Double> = emptyMap(),
    val satuanBesar: String? = null,
    val satuanKecil: String? = null,
    val deskripsiKemasan: String? = null,
    val barangKode: String? = null,
    val barangNama: String? = null,
    val varianId: String? = null,
    val varianLabel: String? = null,
    val matched: Boolean = !barangKode.isNullOrBlank(),
    val status: OcrMatchStatus = OcrMatchStatus.PENDING,
    val kandidat: List<OcrKandidatBarang> = emptyList(),
    val hppEfektif: Double? = null,
    val subtotal: Double? = null,
    val satuanDefault: String? = null,
    val satuanOptions: List<String> = emptyList(),
    val selectedSatuan: String? = null,
    val hppLamaDb: Double? = null,
    val hargaJualLamaDb: Double? = null,
    val hargaJualBaruUsulan: Double? = null,
    val persenKeuntungan: Double? = null,
    val bkp: Int = 1,
    val ppn: Double? = null,
    val isPromo: Boolean = false,
    val aktif: Boolean = true,
    val ditandai: Boolean = false,
    val ditandaiAgregat: Boolean = false,
    val featureBaris: Boolean = false,
) {
    /**
     * These aliases have no backing fields and are computed on each read, so they always match the
     * stored field, also after a copy.
     */
    val kodeBarang: String? get() = barangKode
    val matchedKode: String? get() = barangKode
    val namaBarang: String? get() = barangNama
    val matchedNama: String? get() = barangNama
    val namaMatch: String? get() = barangNama
    val kodeVarian: String? get() = varianId
    val varianNilai: String? get() = varianLabel
    /**
     * matchStatus reads status directly, so it also reflects the MATCHED status that invoke forces
     * when a kode is present.
     */
    val matchStatus: OcrMatchStatus get() = status
    val kandidatList: List<OcrKandidatBarang> get() = kandidat
    val kandidatBarang: List<OcrKandidatBarang> get() = kandidat
    val kandidatBarangSulit: List<OcrKandidatBarang> get() = kandidat
    /**
     * konversiQty and isiKemasan both read konversi, the number of smallest units per satuan.
     */
    val konversiQty: Double get() = konversi
    val isiKemasan: Double get() = konversi
    val konversiQtyPerSatuan: Map<String, Double> get() = konversiPerSatuan
    val catatanKemasan: String? get() = deskripsiKemasan
    val diskon: Double get() = discount
    val namaBesar: String? get() = satuanBesar
    val namaKecil: String? get() = satuanKecil
    val satuanTerkecil: String? get() = satuanKecil
    /**
     * hppPerPcs and hpp both read hppEfektif, the HPP per smallest unit, which may be null before
     * matching.
     */
    val hppPerPcs: Double? get() = hppEfektif
    val hpp: Double? get() = hppEfektif
    val hargaLama: Double? get() = hargaJualLamaDb
    /**
     * satuanBesar and satuanKecil also have aliases here, but the copy overload below accepts only
     * their primary names.
     */
    val satuanMasterMatch: String? get() = satuanDefault

    /** Salinan; menerima juga nama lain kolom (lihat keterangan kelas). */
    fun copy(
        nama: String = this.nama, barcode: String? = this.barcode, qty: Double = this.qty, satuan: String? = this.satuan,
        hargaSatuan: Double = this.hargaSatuan, discount: Double = this.discount, konversi: Double = this.konversi,
        konversiPerSatuan: Map<String, Double> = this.konversiPerSatuan, satuanBesar: String? = this.satuanBesar,
        satuanKecil: String? = this.satuanKecil, deskripsiKemasan: String? = this.deskripsiKemasan,
        barangKode: String? = this.barangKode, barangNama: String? = this.barangNama, varianId: String? = this.varianId,
        varianLabel: String? = this.varianLabel, matched: Boolean = this.matched, status: OcrMatchStatus = this.status,
        kandidat: List<OcrKandidatBarang> = this.kandidat, hppEfektif: Double? = this.hppEfektif,
        subtotal: Double? = this.subtotal, satuanDefault: String? = this.satuanDefault,
        satuanOptions: List<String> = this.satuanOptions, selectedSatuan: String? = this.selectedSatuan,
        hppLamaDb: Double? = this.hppLamaDb, hargaJualLamaDb: Double? = this.hargaJualLamaDb,
        hargaJualBaruUsulan: Double? = this.hargaJualBaruUsulan, persenKeuntungan: Double? = this.persenKeuntungan,
        bkp: Int = this.bkp, ppn: Double? = this.ppn, isPromo: Boolean = this.isPromo, aktif: Boolean = this.aktif,
        ditandai: Boolean = this.ditandai, ditandaiAgregat: Boolean = this.ditandaiAgregat,
        featureBaris: Boolean = this.featureBaris,
        kodeBarang: String? = barangKode, matchedKode: String? = kodeBarang, namaBarang: String? = barangNama,
        matchedNama: String? = namaBarang, kodeVarian: String? = varianId, varianNilai: String? = varianLabel,
        matchStatus: OcrMatchStatus = status, kandidatList: List<OcrKandidatBarang> = kandidat,
        kandidatBarang: List<OcrKandidatBarang> = kandidatList, konversiQty: Double = konversi,
        konversiQtyPerSatuan: Map<String, Double> = konversiPerSatuan, catatanKemasan: String? = deskripsiKemasan,
        diskon: Double = discount, hppPerPcs: Double? = hppEfektif, hpp: Double? = hppPerPcs,
        hargaLama: Double? = hargaJualLamaDb,
    ) = OcrItemResult(
        nama, barcode, qty, satuan, hargaSatuan, diskon, konversiQty, konversiQtyPerSatuan, satuanBesar, satuanKecil,
        catatanKemasan, matchedKode, matchedNama, kodeVarian, varianNilai, matched, matchStatus, kandidatBarang, hpp,
        subtotal, satuanDefault, satuanOptions, selectedSatuan, hppLamaDb, hargaLama, hargaJualBaruUsulan,
        persenKeuntungan, bkp, ppn, isPromo, aktif, ditandai, ditandaiAgregat, featureBaris,
    )

    /**
     * Factory named like a constructor; fields it does not take, such as konversiPerSatuan,
     * satuanOptions and the old and suggested prices, keep their defaults.
     */
    companion object {
        /**
         * Baris dengan nama lain kolom; kode/varian kosong berarti belum cocok. Baris yang cocok
         * lewat kode tanpa [namaMatch] memakai [nama] dari faktur sebagai nama barang.
         */
        operator fun invoke(
            nama: String = "", barcode: String? = null, qty: Double = 0.0, satuan: String? = null,
            hargaSatuan: Double = 0.0, discount: Double = 0.0, diskon: Double = discount, konversi: Double = 1.0,
            isiKemasan: Double = konversi, satuanBesar: String? = null, namaBesar: String? = satuanBesar,
            satuanKecil: String? = null, namaKecil: String? = satuanKecil, satuanTerkecil: String? = namaKecil,
            catatanKemasan: String? = null, matchStatus: OcrMatchStatus = OcrMatchStatus.PENDING,
            kodeBarang: String? = null, kodeVarian: String? = null, namaMatch: String? = null,
            satuanMasterMatch: String? = null, kandidatBarangSulit: List<OcrKandidatBarang> = emptyList(),
            subtotal: Double? = null, ppn: Double? = null, isPromo: Boolean = false, aktif: Boolean = true,
            ditandai: Boolean = false, ditandaiAgregat: Boolean = false, hpp: Double? = null,
        ): OcrItemResult {
            // A blank kodeBarang is treated the same as null, meaning the row is not matched.
            val kode = kodeBarang?.ifBlank { null }
            // With a kode, the row is always MATCHED whatever matchStatus says, and barangNama is
            // namaMatch or else the invoice nama. Without a kode, barangNama is namaMatch
            // (possibly null) and status is matchStatus. Alias chains decide the rest: discount
            // comes from diskon, konversi from isiKemasan, and satuanKecil from satuanTerkecil,
            // then namaKecil, then satuanKecil. A blank kodeVarian becomes null.
            return OcrItemResult(
                nama = nama, barcode = barcode, qty = qty, satuan = satuan, hargaSatuan = hargaSatuan, discount = diskon,
                konversi = isiKemasan, satuanBesar = namaBesar, satuanKecil = satuanTerkecil,
                deskripsiKemasan = catatanKemasan, barangKode = kode, barangNama = namaMatch ?: nama.takeIf { kode != null },
                varianId = kodeVarian?.ifBlank { null }, matched = kode != null,
                status = if (kode != null) OcrMatchStatus.MATCHED else matchStatus, kandidat = kandidatBarangSulit,
                hppEfektif = hpp, subtotal = subtotal, satuanDefault = satuanMasterMatch, ppn = ppn, isPromo = isPromo, aktif = aktif,
                ditandai = ditandai, ditandaiAgregat = ditandaiAgregat,
            )
        }
    }
}
