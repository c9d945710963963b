package snr.keikopos.perbandingan

import snr.keikopos.db.entities.JualDetailEntity

/** Label kategori harga baris contoh: satuan jualnya. */
internal fun keikoLabelKategoriHarga(d: JualDetailEntity): String = d.satuan2 ?: d.satuan.orEmpty()
