/*
 * Builds the unit choices for a product as two parallel lists, labels and values, that share one
 * index: the trimmed base unit first, then each distinct multi-price unit labelled with its
 * quantity.
 */
package snr.keikopos.global

import snr.keikopos.models.BarangMultiPriceModel

/**
 * Pilihan dropdown satuan barang: satuan dasar lalu satuan multi harga (berlabel isinya, mis.
 * "DUS (isi 12)"). Hasilnya (label, nilai); nilai = nama satuan. Pemanggil menamai argumennya
 * (satuanDefault, daftarSatuan) atau (baseSatuan, listMultiPrice).
 */
fun buildSatuanDropdownOptions(
    satuanDefault: String? = null,
    daftarSatuan: List<BarangMultiPriceModel> = emptyList(),
    baseSatuan: String? = satuanDefault,
    listMultiPrice: List<BarangMultiPriceModel> = daftarSatuan,
): Pair<List<String>, List<String>> {
    // If baseSatuan is given, it wins over satuanDefault. A blank base adds no entry and never
    // filters anything out.
    val dasar = baseSatuan?.trim().orEmpty()
    val baris = buildList {
        if (dasar.isNotEmpty()) add(dasar to dasar)
        listMultiPrice.forEach { mp ->
            val s = mp.satuan?.trim().orEmpty()
            // The comparison is exact and case-sensitive. With base "PCS", entries DUS qty 12, PCS
            // and DUS qty 6 give values [PCS, DUS], because distinctBy keeps the first DUS label.
            if (s.isNotEmpty() && s != dasar) add("$s (isi ${formatNumber(mp.qty)})" to s)
        }
    }.distinctBy { it.second }
    return baris.map { it.first } to baris.map { it.second }
}
